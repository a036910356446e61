/*
 * Holds the outcome of building a board: the letter grid, the seed words, attempt counts and
 * fallback or cap flags. Equality and hashing are overridden so that results with the same grid
 * contents match.
 */
package com.example.driftword

internal data class ConstructedBoardResult(
    val board: Array<CharArray>,
    val seedWords: List<String>,
    val attemptsUsed: Int,
    val attemptCap: Int,
    val fallbackUsed: Boolean,
    val hitAttemptCap: Boolean
) {
    // Arrays compare by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConstructedBoardResult

        // contentDeepEquals compares each row's characters, whereas != on an Array compares
        // references and would make identical grids unequal.
        if (!board.contentDeepEquals(other.board)) return false
        if (seedWords != other.seedWords) return false
        if (attemptsUsed != other.attemptsUsed) return false
        if (attemptCap != other.attemptCap) return false
        if (fallbackUsed != other.fallbackUsed) return false
        return hitAttemptCap == other.hitAttemptCap
    }

    override fun hashCode(): Int {
        // contentDeepHashCode keeps hashing consistent with equals, so equal grids give equal
        // hashes.
        var result = board.contentDeepHashCode()
        result = 31 * result + seedWords.hashCode()
        result = 31 * result + attemptsUsed
        result = 31 * result + attemptCap
        result = 31 * result + fallbackUsed.hashCode()
        result = 31 * result + hitAttemptCap.hashCode()
        return result
    }
}
