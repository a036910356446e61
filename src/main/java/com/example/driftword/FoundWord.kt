/*
 * Holds a word together with the path of board cells traced for it.
 */
package com.example.driftword

data class FoundWord(
    val word: String,
    val path: List<BoardCell>
)
