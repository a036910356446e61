package com.example.driftword

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun requestRandomOpponent(
    queuePayload: String,
    playerIdentity: MutableState<PlayerIdentity>,
    appContext: Context,
    dictionary: Dictionary,
    onRespondToChallenge: (Challenge) -> Unit,
    activeRandomPlayerPbPayload: MutableState<String>,
    storedChallenges: MutableState<List<Challenge>>,
    randomMatchInProgress: MutableState<Boolean>
) {
    try {
    val opponentPacket = RandomMatchApi.findMatch(
        requestorId = playerIdentity.value.playerId,
        bestPlayPayload = queuePayload,
    ).fold(
        onSuccess = { matchedPayload ->
            matchedPayload ?: run {
                Toast.makeText(appContext, "Waiting for a random opponent.", Toast.LENGTH_SHORT).show()
                // This return leaves the whole function, not just the lambda. A successful call
                // with a null payload means nobody is matched yet.
                return
            }
        },
        onFailure = { error ->
            Toast.makeText(appContext, error.message ?: "Random match failed.", Toast.LENGTH_SHORT).show()
            return
        },
    )
    // Decoding fails when the opponent's replay was made with a different dictionary fingerprint.
    val result = DriftWordReplayProtocol.decodeReplay(
        payload = opponentPacket,
        expectedDictionaryFingerprint = dictionary.fingerprint,
    )
    val replay = when (result) {
        is DriftWordReplayProtocol.DecodeResult.Failure -> {
            Toast.makeText(appContext, "Random match error: ${result.error}", Toast.LENGTH_SHORT).show()
            return
        }
        is DriftWordReplayProtocol.DecodeResult.Success -> result.replay
    }
    activeRandomPlayerPbPayload.value = queuePayload
    // The time and a random UUID together keep each accepted random match a separate record, even
    // against the same opponent.
    val challengeInstanceId = "random-match-${System.currentTimeMillis()}-${UUID.randomUUID()}"
    withContext(Dispatchers.IO) {
        ChallengeStore.saveChallenge(
            ctx = appContext,
            opponentName = replay.playerName.ifBlank { "Random Opponent" },
            opponentFlag = replay.flagCode.ifBlank { "US" },
            theirScore = replay.score,
            theirPlayBestPayload = opponentPacket,
            playerId = replay.playerId,
            isRandom = true,
            isOutgoing = false,
            requestId = challengeInstanceId,
        )
    }
    // Reloads from the store after saving, so the list matches what was persisted.
    storedChallenges.value = withContext(Dispatchers.IO) { ChallengeStore.loadAllChallenges(appContext) }
    onRespondToChallenge(
        Challenge(
            requestId = challengeInstanceId,
            opponentName = replay.playerName.ifBlank { "Random Opponent" },
            opponentFlag = replay.flagCode.ifBlank { "US" },
            theirScore = replay.score,
            theirPlayBestPayload = opponentPacket,
            receivedAtMs = System.currentTimeMillis(),
            status = ChallengeStatus.NEW,
            playerId = replay.playerId,
            isRandom = true,
            isOutgoing = false,
        )
    )
    } finally {
        // Runs on every exit, including the early returns and any thrown error, so the in-progress
        // flag never stays set.
        randomMatchInProgress.value = false
    }
}
