/*
 * Holds one played word, whether it was seeded, and the seed words that were available.
 */
package com.example.driftword

data class PlayedWordReportEntry(
    val word: String,
    val wasSeeded: Boolean,
    val availableSeedWords: List<String>
)
