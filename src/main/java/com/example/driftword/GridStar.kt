/*
 * Immutable record for one grid star; isRightToLeft defaults to false when omitted.
 */
package com.example.driftword

data class GridStar(
    val nodePath: List<Int>,
    val segmentProgress: Float,
    val baseSpeed: Float,
    val length: Float,
    val opacity: Float,
    val isRightToLeft: Boolean = false
)
