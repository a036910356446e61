package com.example.driftword

private const val STARTUP_FADE_MS = 800
private const val STARTUP_GRID_SIZE = 5
private val startupAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

// Strict paths from the rules, as (row, col) pairs.
private val PREMAPPED_STRICT_PATHS: List<List<Pair<Int, Int>>> by lazy {
    // Runs once on first access; each path keeps its cell order.
    DriftWordRules.strictPaths.map { p -> p.map { c -> c.row to c.col } }
}
