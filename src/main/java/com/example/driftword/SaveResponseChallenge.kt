package com.example.driftword

suspend fun saveResponseChallenge(context: android.content.Context, responseResult: DriftWordReplayProtocol.DecodeResult, responsePacket: String, packet: String, result: DriftWordReplayProtocol.DecodeResult): Boolean {
    // Both results are cast to Success; any other DecodeResult throws ClassCastException, so
    // callers must check first.
    val responseChallenge = (responseResult as DriftWordReplayProtocol.DecodeResult.Success).replay
    val senderName = responseChallenge.playerName.ifBlank { "Opponent" }
    val senderFlag = responseChallenge.flagCode.ifBlank { "US" }
    val senderScore = responseChallenge.score
    val challengerName = (result as DriftWordReplayProtocol.DecodeResult.Success).replay.playerName.ifBlank { "Challenger" }
    val challengerFlag = result.replay.flagCode.ifBlank { "US" }
    val challengerScore = result.replay.score
    // The response's player is saved as sender and the original packet's player as challenger;
    // blank names and flags get placeholders.
    return ChallengeStore.saveChallenge(context, senderName, senderFlag, senderScore, responsePacket, packet, challengerName, challengerFlag, challengerScore, responseChallenge.playerId, result.replay.playerId)
}
