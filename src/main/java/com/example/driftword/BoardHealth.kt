package com.example.driftword

/**
 * Private top-level class, visible only in this file; no count is range-checked.
 */
private data class BoardHealth(
    val totalUniqueWords: Int,
    val commonWordCount: Int,
    val qualityWordCount: Int,
)
