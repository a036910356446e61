/*
 * Data record of a word, its coordinate path and a seeded flag.
 */
package com.example.driftword

import kotlin.Pair

data class LegalWordMatch(
    val word: String,
    val path: List<Pair<Int, Int>>,
    val isSeeded: Boolean = false
)
