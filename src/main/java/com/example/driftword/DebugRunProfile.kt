/*
 * STRESS plays 1,000 games of up to 100 turns within one hour.
 */
package com.example.driftword

enum class DebugRunProfile(
    val label: String,
    val games: Int,
    val turnsPerGame: Int,
    val runtimeCapMs: Long,
) {
    STRESS("Stress", 1_000, 100, 3_600_000L),
}
