/*
 * Creates a new game session for the dictionary by delegating to createInitialGameSession.
 */
package com.example.driftword

suspend fun debugCurrentSession(dictionary: Dictionary): GameSessionState {
    return createInitialGameSession(dictionary)
}
