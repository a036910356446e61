/*
 * Immutable record of per-run timer and reward statistics; every field defaults to zero except
 * rewardBaseSeconds, which defaults to 7, so a report built with no arguments is valid.
 */
package com.example.driftword

/**
 * As a data class, copy() can replace selected fields and keep the rest, and equality compares all
 * nineteen fields.
 */
data class RunTelemetryReport(
    val rewardBaseSeconds: Float = 7f,
    val timerSampleCount: Int = 0,
    val timerAverageFraction: Float = 0f,
    val timerMinFraction: Float = 0f,
    val timerMaxFraction: Float = 0f,
    val finalTimerFraction: Float = 0f,
    val warningEntries: Int = 0,
    val criticalEntries: Int = 0,
    val warningDurationSeconds: Float = 0f,
    val criticalDurationSeconds: Float = 0f,
    val maxPressure: Float = 0f,
    val rewardCount: Int = 0,
    val rewardPotentialSeconds: Float = 0f,
    val rewardActualSeconds: Float = 0f,
    val rewardWasteSeconds: Float = 0f,
    val rewardAverageActualSeconds: Float = 0f,
    val rewardMaxActualSeconds: Float = 0f,
    val wordGapAverageSeconds: Float = 0f,
    val wordGapMaxSeconds: Float = 0f,
)
