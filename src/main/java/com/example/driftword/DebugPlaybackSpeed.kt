/*
 * Sets autoplay pacing: the wait per path step, before the commit and after each turn. INSTANT
 * waits zero and shows paths whole.
 */
package com.example.driftword

enum class DebugPlaybackSpeed(
    val label: String,
    val selectionStepMs: Long,
    val acceptedFlashMs: Long,
    val postTurnDelayMs: Long,
    val instantSelection: Boolean,
) {
    INSTANT(
        label = "Instant",
        selectionStepMs = 0L,
        acceptedFlashMs = 0L,
        postTurnDelayMs = 0L,
        instantSelection = true,
    ),
}
