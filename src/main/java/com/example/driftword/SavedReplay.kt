/*
 * Holds one stored replay; only id, dateLabel, score and encodedData are required.
 */
package com.example.driftword

data class SavedReplay(
    val id: String,
    val dateLabel: String,
    val score: Int,
    val encodedData: String,
    val flagCode: String = "",
    val seed: Long = 0L,
    val challengerData: String? = null,
)
