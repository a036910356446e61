/*
 * Bundles global leaderboard entries with the player count and world record.
 */
package com.example.driftword

data class GlobalLeaderboardResult(
    val entries: List<GlobalLeaderboardEntry>,
    val players: Int,
    val worldRecord: Int
)
