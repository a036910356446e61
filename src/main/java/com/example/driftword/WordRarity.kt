/*
 * Maps a Zipf word-frequency score to a difficulty tier with a display label, using fixed
 * thresholds.
 */
package com.example.driftword

enum class WordRarity(val displayLabel: String) {
    EASY("Easy"),
    MID("Mid"),
    HARD("Hard"),
    UNKNOWN("Unknown");

    companion object {
        fun fromZipf(zipfFrequency: Float): WordRarity {
            // Checked from the top, so 4.2 gives MID; NaN fails both tests and gives HARD.
            return when {
                zipfFrequency >= 5.0f -> EASY
                zipfFrequency >= 3.0f -> MID
                else -> HARD
            }
        }
    }
}
