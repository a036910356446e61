/*
 * Saves a received challenge from a decoded replay, taking its name, flag, score and player id; a
 * result that is not Success throws on the cast.
 */
package com.example.driftword

suspend fun saveResultChallenge(context: android.content.Context, result: DriftWordReplayProtocol.DecodeResult, packet: String): Boolean {
    val challenge = (result as DriftWordReplayProtocol.DecodeResult.Success).replay
    // A blank name falls back to Challenger and a blank flag to US.
    val senderName = challenge.playerName.ifBlank { "Challenger" }
    val senderFlag = challenge.flagCode.ifBlank { "US" }
    return ChallengeStore.saveChallenge(context, senderName, senderFlag, challenge.score, packet, null, null, null, null, challenge.playerId, null)
}
