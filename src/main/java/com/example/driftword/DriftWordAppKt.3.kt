package com.example.driftword

import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Syncs random-opponent results: fetches them, saves the duels and reciprocal challenges,
// acknowledges the fully stored ones and reports the outcome to the player.
private suspend fun syncRandomOpponentResults(
    dictionary: Dictionary,
    context: android.content.Context,
    playerIdentityState: MutableState<PlayerIdentity>,
    syncInProgressState: MutableState<Boolean>,
    challengesState: MutableState<List<Challenge>>,
    selectedChallengeState: MutableState<Challenge?>,
    showChallengeGridState: MutableState<Boolean>,
) {
    val playerId = getPlayerIdentity(playerIdentityState).playerId
    // A blank id or a sync already running returns before the flag is set, so a concurrent call
    // never clears the running sync's flag.
    if (playerId.isBlank() || isSyncInProgress(syncInProgressState)) return
    setSyncInProgress(syncInProgressState, true)
    try {
        // A failed fetch ends the sync silently, without a toast.
        val results = RandomMatchApi.fetchResults(playerId).getOrElse { return }
        if (results.isEmpty()) {
            return
        }
        val acknowledgedIds = mutableListOf<Long>()
        val savedReciprocalIds = mutableListOf<String>()
        var shownDuelName: String? = null
        var shownReciprocalName: String? = null
        var hasNewResults = false

        results.forEach { result ->
            val challengeId = "random-result-${result.serverId}-duel"
            val reciprocalChallengeId = "random-result-${result.serverId}-reciprocal"

            val challengeDecode = DriftWordReplayProtocol.decodeReplay(
                encodedReplay = result.challengePayload,
                expectedDictionaryFingerprint = dictionary.fingerprint,
            )
            val responseDecode = DriftWordReplayProtocol.decodeReplay(
                encodedReplay = result.responsePayload,
                expectedDictionaryFingerprint = dictionary.fingerprint,
            )

            var duelSaved = false
            if (challengeDecode is DriftWordReplayProtocol.DecodeResult.Success &&
                responseDecode is DriftWordReplayProtocol.DecodeResult.Success
            ) {
                val challengeReplay = challengeDecode.replay
                val responseReplay = responseDecode.replay
                duelSaved = withContext(Dispatchers.IO) {
                    // Blank names and flags fall back to defaults so the stored challenge always
                    // has display values.
                    ChallengeStore.saveChallenge(
                        context = context,
                        playerName = responseReplay.playerName.ifBlank { "Random Opponent" },
                        flagCode = responseReplay.flagCode.ifBlank { "US" },
                        score = responseReplay.score,
                        encodedReplay = result.responsePayload,
                        previousReplayCode = result.challengePayload,
                        previousPlayerName = challengeReplay.playerName.ifBlank { "DRIFTER" },
                        previousFlagCode = challengeReplay.flagCode.ifBlank { "US" },
                        previousScore = challengeReplay.score,
                        rootPlayerId = responseReplay.playerId,
                        previousPlayerId = challengeReplay.playerId,
                        id = challengeId,
                    )
                }
                if (duelSaved) {
                    shownDuelName = responseReplay.playerName.ifBlank { "A random opponent" }
                    hasNewResults = true
                }
            }

            val reciprocalPayload = result.reciprocalChallengePayload
            var reciprocalSaved = false
            if (!reciprocalPayload.isNullOrBlank()) {
                when (
                    val reciprocalDecode = DriftWordReplayProtocol.decodeReplay(
                        encodedReplay = reciprocalPayload,
                        expectedDictionaryFingerprint = dictionary.fingerprint,
                    )
                ) {
                    is DriftWordReplayProtocol.DecodeResult.Success -> {
                        val reciprocalReplay = reciprocalDecode.replay
                        reciprocalSaved = withContext(Dispatchers.IO) {
                            // Stored as seen and pending, with no previous replay, unlike the
                            // duel.
                            ChallengeStore.saveChallenge(
                                context = context,
                                playerName = reciprocalReplay.playerName.ifBlank { "Random Opponent" },
                                flagCode = reciprocalReplay.flagCode.ifBlank { "US" },
                                score = reciprocalReplay.score,
                                encodedReplay = reciprocalPayload,
                                rootPlayerId = reciprocalReplay.playerId,
                                seen = true,
                                challengePending = true,
                                id = reciprocalChallengeId,
                            )
                        }
                        if (reciprocalSaved) {
                            shownReciprocalName = reciprocalReplay.playerName.ifBlank { "A random opponent" }
                            savedReciprocalIds += reciprocalChallengeId
                            hasNewResults = true
                        }
                    }
                    is DriftWordReplayProtocol.DecodeResult.Failure -> Unit
                }
            }

            // A failed save still counts as stored when a challenge with this id already exists,
            // so a result stored by an earlier sync is acknowledged.
            val duelStored = duelSaved || withContext(Dispatchers.IO) {
                ChallengeStore.loadAllChallenges(context).any { it.id == challengeId }
            }
            val hasReciprocal = !reciprocalPayload.isNullOrBlank()
            // With no reciprocal payload this stays false, but the acknowledgement check then
            // ignores it.
            val reciprocalStored = if (hasReciprocal && !reciprocalSaved) {
                withContext(Dispatchers.IO) {
                    ChallengeStore.loadAllChallenges(context).any { it.id == reciprocalChallengeId }
                }
            } else {
                reciprocalSaved
            }
            // A result is acknowledged only once its duel and any reciprocal challenge are stored.
            if (duelStored && (!hasReciprocal || reciprocalStored)) {
                acknowledgedIds += result.serverId
            }
        }

        if (acknowledgedIds.isNotEmpty()) {
            // Acknowledged in one batch after the loop; results whose duel or reciprocal is not
            // stored stay unacknowledged.
            RandomMatchApi.acknowledgeResults(playerId, acknowledgedIds)
        }

        // Acknowledging alone does not refresh the list or show a toast; only a new save does.
        if (!hasNewResults) return

        val refreshedChallenges = withContext(Dispatchers.IO) {
            ChallengeStore.loadAllChallenges(context)
        }
        setChallenges(challengesState, refreshedChallenges)

        // Reversed so the last reciprocal saved in result order is opened; it must also appear in
        // the reloaded list.
        val newlyOpenedChallenge = savedReciprocalIds.asReversed()
            .firstNotNullOfOrNull { reciprocalId ->
                refreshedChallenges.firstOrNull { it.id == reciprocalId }
            }

        // A reciprocal challenge takes precedence over the duel message when both were saved.
        if (newlyOpenedChallenge != null) {
            setSelectedChallenge(selectedChallengeState, newlyOpenedChallenge)
            setFlag(showChallengeGridState, true)
            Toast.makeText(
                context,
                "${shownReciprocalName ?: "A random opponent"} challenged you back.",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            Toast.makeText(
                context,
                "${shownDuelName ?: "A random opponent"} played your PB.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        // Runs on every exit inside the try, including the empty-result and failed-fetch returns
        // and exceptions, so the flag is always cleared once it was set.
        setSyncInProgress(syncInProgressState, false)
    }
}
