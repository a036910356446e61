/*
 * Holds a server id and payload strings; the reciprocal challenge payload may be null.
 */
package com.example.driftword

data class RandomOpponentResult(
    val serverId: Long,
    val challengePayload: String,
    val responsePayload: String,
    val reciprocalChallengePayload: String?
)
