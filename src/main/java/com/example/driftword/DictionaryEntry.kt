/*
 * One parsed dictionary row: normalized word, frequency score and rarity band.
 */
package com.example.driftword

data class DictionaryEntry(
    val word: String,
    val zipfFrequency: Float,
    val rarity: WordRarity
)
