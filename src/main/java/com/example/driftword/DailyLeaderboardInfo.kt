package com.example.driftword

/**
 * Today's Daily Drift standing shown on the game screen. A percentile of -1 and 0 players mean no
 * result is known yet.
 */
data class DailyLeaderboardInfo(
    val alreadyScored: Boolean = false,
    val pb: Int? = null,
    val percentile: Int = -1,
    val players: Int = 0,
)
