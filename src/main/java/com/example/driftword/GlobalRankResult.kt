/*
 * Reports one player's global standing: name, pbScore, rank, player count and world record.
 */
package com.example.driftword

data class GlobalRankResult(
    val displayName: String,
    val pbScore: Int,
    val rank: Int,
    val players: Int,
    val worldRecord: Int
)
