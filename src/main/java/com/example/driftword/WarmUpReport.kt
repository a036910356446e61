/*
 * Holds counts, and total and maximum durations in milliseconds, measured over warm-up iterations.
 */
package com.example.driftword

data class WarmUpReport(
    val iterations: Int,
    val totalDurationMs: Long,
    val maxDurationMs: Long,
    val fallbackCount: Int,
    val totalLegalWords: Int
)
