package com.example.driftword

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The root's storage facade: settings, runs, duels, the personal best and challenges, handed on
 * to DriftWordSettings, ReplayStore, ChallengeStore and the Load and Save wrappers.
 */
object DriftWordAppStorage {
    suspend fun initialize(context: Context) = migrateReplayStoreV2(context)

    fun loadSoundEnabled(context: Context): Boolean = DriftWordSettings.isSoundEnabled(context)

    fun loadHapticsEnabled(context: Context): Boolean = DriftWordSettings.isHapticsEnabled(context)

    suspend fun loadChallenges(context: Context): List<Challenge> = com.example.driftword.loadChallenges(context)

    suspend fun loadHistory(context: Context): List<SavedReplay> = com.example.driftword.loadHistory(context)

    suspend fun loadDuels(context: Context): List<SavedReplay> = com.example.driftword.loadDuels(context)

    suspend fun loadPersonalBest(context: Context): SavedReplay? = com.example.driftword.loadPersonalBest(context)

    /**
     * A run played against a stored challenge is kept as a duel beside the challenger's packet
     * and marks the challenge played. A solo run that beats the personal best becomes the new
     * best (the old one moves to the history) and is sent to the world ranking; any other run
     * goes to the history.
     */
    fun saveRun(
        context: Context,
        dictionary: Dictionary,
        playerIdentity: PlayerIdentity,
        score: Int,
        encodedReplay: String,
        challengeId: String
    ) {
        val decoded = DriftWordReplayProtocol.decodeReplay(encodedReplay, dictionary.fingerprint)
        val seed = (decoded as? DriftWordReplayProtocol.DecodeResult.Success)?.replay?.initialSeed ?: 0L
        val challenge = ChallengeStore.loadAllChallenges(context).find { it.id == challengeId || it.encodedData == challengeId }
        val best = ReplayStore.loadPersonalBest(context)
        if (challenge != null) {
            ReplayStore.saveReplay(context, score, encodedReplay, playerIdentity.flagCode, seed, challenge.encodedData)
            ChallengeStore.markAsPlayed(context, challenge.id)
        } else if (best == null || score > best.score) {
            ReplayStore.savePersonalBest(context, score, encodedReplay, playerIdentity.flagCode, seed)
            GlobalRankApi.submitPersonalBest(playerIdentity.playerId, playerIdentity.displayName, playerIdentity.flagCode, score)
        } else {
            ReplayStore.saveReplay(context, score, encodedReplay, playerIdentity.flagCode, seed)
        }
    }

    /**
     * Hands on to the full sync in DriftWordAppHandlers.kt (saves the duels and reciprocal challenges sent
     * to this player and acknowledges them) and answers the stored challenges after it.
     */
    suspend fun syncRandomOpponentResults(context: Context, dictionary: Dictionary, playerId: String): List<Challenge> {
        val challenges = mutableStateOf(ChallengeStore.loadAllChallenges(context))
        // It shows toasts, so it runs on the main thread (it does its own IO off it).
        withContext(Dispatchers.Main) {
            com.example.driftword.syncRandomOpponentResults(
                dictionary,
                context,
                mutableStateOf(DriftWordSettings.getPlayerIdentity(context).copy(playerId = playerId)),
                mutableStateOf(false),
                challenges,
                mutableStateOf(null),
                mutableStateOf(false)
            )
        }
        return challenges.value
    }

    suspend fun saveDuel(
        context: Context,
        responseDecoded: DriftWordReplayProtocol.DecodeResult,
        strippedResponse: String,
        strippedChallenge: String,
        challengerDecoded: DriftWordReplayProtocol.DecodeResult
    ): Boolean = saveResponseChallenge(context, responseDecoded, strippedResponse, strippedChallenge, challengerDecoded)

    suspend fun saveIncomingChallenge(
        context: Context,
        name: String,
        flagCode: String,
        score: Int,
        packet: String,
        playerId: String
    ): Boolean = saveFinalChallenge(context, name, flagCode, score, packet, playerId.ifBlank { null })

    suspend fun saveDeepLinkChallenge(
        context: Context,
        decoded: DriftWordReplayProtocol.DecodeResult,
        packet: String
    ): Boolean = saveResultChallenge(context, decoded, packet)
}
