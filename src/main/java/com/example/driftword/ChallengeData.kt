/*
 * Bundles a challenger's name, target score and id; responsePacket defaults to null.
 */
package com.example.driftword

data class ChallengeData(
    val challengerName: String,
    val targetScore: Int,
    val challengeId: String,
    val responsePacket: String? = null
)
