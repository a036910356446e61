/*
 * Lists legal word matches for a session by delegating to findLegalWordsOnBoard.
 */
package com.example.driftword

suspend fun debugLegalWords(
    currentSession: GameSessionState,
    dictionary: Dictionary
): List<LegalWordMatch> {
    return findLegalWordsOnBoard(currentSession, dictionary)
}
