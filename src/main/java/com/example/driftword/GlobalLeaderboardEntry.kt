/*
 * Carries one ranked row of the global leaderboard, with player id, display name and pbScore.
 */
package com.example.driftword

data class GlobalLeaderboardEntry(
    val rank: Int,
    val playerId: String,
    val displayName: String,
    val pbScore: Int,
    val avatarId: String = ""
)
