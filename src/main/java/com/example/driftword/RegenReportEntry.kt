/*
 * Records one turn's regeneration: timing, attempts against the cap, score, word counts, cell
 * changes and centroid shift.
 */
package com.example.driftword

/**
 * commonWordCount and qualityWordCount default to zero when a caller omits them.
 */
data class RegenReportEntry(
    val turnNumber: Int,
    val durationMs: Long,
    val attemptsUsed: Int,
    val attemptCap: Int,
    val fastAccepted: Boolean,
    val fallbackUsed: Boolean,
    val hitAttemptCap: Boolean,
    val finalScore: Int,
    val legalWordCount: Int,
    val uniqueWordCount: Int,
    val overlapFree: Boolean,
    val changedCells: Int,
    val centroidShift: Float,
    val sameRowBand: Boolean,
    val finalWordsLabel: String,
    val commonWordCount: Int = 0,
    val qualityWordCount: Int = 0
)
