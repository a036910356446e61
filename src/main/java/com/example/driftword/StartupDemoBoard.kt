package com.example.driftword

/**
 * The path keeps its integer pairs in list order.
 */
data class StartupDemoBoard(
    val rows: List<String>,
    val word: String,
    val path: List<Pair<Int, Int>>,
)
