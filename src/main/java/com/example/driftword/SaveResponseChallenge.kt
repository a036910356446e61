/*
 * Saves an opponent's response together with the challenge it answers. Response values fill the
 * sender fields, and challenger values fill the second set. Both decode results are cast to
 * Success, so passing any other result throws ClassCastException.
 */
package com.example.driftword

suspend fun saveResponseChallenge(context: android.content.Context, responseResult: DriftWordReplayProtocol.DecodeResult, responsePacket: String, challengePacket: String, challengerResult: DriftWordReplayProtocol.DecodeResult): Boolean {
    val responseReplay = (responseResult as DriftWordReplayProtocol.DecodeResult.Success).replay
    // A blank opponent name becomes Opponent and a blank flag becomes US; blank challenger values
    // fall back to Challenger and US.
    val senderName = responseReplay.playerName.ifBlank { "Opponent" }
    val senderFlag = responseReplay.flagCode.ifBlank { "US" }
    val senderScore = responseReplay.score
    val challengerName = (challengerResult as DriftWordReplayProtocol.DecodeResult.Success).replay.playerName.ifBlank { "Challenger" }
    val challengerFlag = challengerResult.replay.flagCode.ifBlank { "US" }
    val challengerScore = challengerResult.replay.score
    return ChallengeStore.saveChallenge(context, senderName, senderFlag, senderScore, responsePacket, challengePacket, challengerName, challengerFlag, challengerScore, responseReplay.playerId, challengerResult.replay.playerId)
}
