/*
 * A suspending wrapper that builds a demo board from one word.
 */
package com.example.driftword

private suspend fun loadSingleWordDemoBoard(word: String): StartupDemoBoard {
    return createSingleWordDemoBoard(word)
}
