package com.example.driftword

/**
 * Private to this file; path keeps its integer pairs in list order.
 */
private data class StartupDemoBoard(
    val rows: List<String>,
    val word: String,
    val path: List<Pair<Int, Int>>,
)
