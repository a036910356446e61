package com.example.driftword

/**
 * No count is range-checked.
 */
data class BoardHealth(
    val totalUniqueWords: Int,
    val commonWordCount: Int,
    val qualityWordCount: Int,
)
