/*
 * Data record of a coordinate list with three integer fields.
 */
package com.example.driftword

import kotlin.Pair

data class InputPathCandidate(
    val coords: List<Pair<Int, Int>>,
    val stablePrefixLength: Int,
    val hitIndex: Int,
    val rowMovementCost: Int
)
