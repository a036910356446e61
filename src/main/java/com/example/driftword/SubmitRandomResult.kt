/*
 * Submits a random-match result by decoding the challenge packet for its sender's player id, then
 * passing both packets to RandomMatchApi. When asked, it also attaches a reciprocal challenge
 * packet, taken from activeRandomPlayerPbPayload or built from a stored or response packet.
 * Failures are reported through short toasts rather than thrown.
 */
package com.example.driftword

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitRandomResult(
    challengePacket: String,
    dictionary: Dictionary,
    appContext: Context,
    shouldAttachReciprocalChallenge: Boolean,
    responsePacket: String,
    activeRandomPlayerPbPayload: MutableState<String?>,
    playerIdentity: MutableState<PlayerIdentity>
) {
    // A challenge packet that fails to decode against this dictionary's fingerprint aborts with a
    // toast, and nothing is sent.
    val challenge = when (val d = DriftWordReplayProtocol.decodeReplay(challengePacket, dictionary.fingerprint)) {
        is DriftWordReplayProtocol.DecodeResult.Failure -> {
            Toast.makeText(appContext, "Random result error: ${d.error}", Toast.LENGTH_SHORT).show()
            return
        }
        is DriftWordReplayProtocol.DecodeResult.Success -> d.replay
    }
    var reciprocalPacket: String? = null
    if (shouldAttachReciprocalChallenge) {
        // An active payload is sent as it is, without decoding or re-encoding.
        reciprocalPacket = activeRandomPlayerPbPayload.value
        if (reciprocalPacket == null) {
            val latestPbPacket = withContext(Dispatchers.IO) {
                latestPbPacket(appContext)
            }
            // If latestPbPacket finds nothing, the just-played response packet becomes the base.
            val basePacket = latestPbPacket ?: responsePacket
            reciprocalPacket = when (val d = DriftWordReplayProtocol.decodeReplay(basePacket, dictionary.fingerprint)) {
                is DriftWordReplayProtocol.DecodeResult.Failure -> null
                is DriftWordReplayProtocol.DecodeResult.Success -> {
                    val src = d.replay
                    // Re-encode the packet as a challenge carrying the local player's identity.
                    val normalizedName = playerIdentity.value.displayName.ifBlank { src.playerName.ifBlank { "DRIFTER" } }
                    val normalizedId = playerIdentity.value.playerId
                    val normalizedFlagCode = playerIdentity.value.flagCode.ifBlank { src.flagCode.ifBlank { "US" } }
                    DriftWordReplayProtocol.encodeReplay(
                        src.initialSeed,
                        dictionary.fingerprint,
                        src.events,
                        normalizedName,
                        normalizedId,
                        normalizedFlagCode,
                        src.score,
                        DriftWordReplayProtocol.ReplayIntent.CHALLENGE
                    )
                }
            }
        }
    }
    // The decoded challenge supplies the opponent id; reciprocalPacket stays null when not
    // requested or when the base packet failed to decode.
    val result = RandomMatchApi.submitResult(
        challenge.playerId,
        playerIdentity.value.playerId,
        challengePacket,
        responsePacket,
        reciprocalPacket
    )
    result.exceptionOrNull()?.let {
        Toast.makeText(appContext, it.message ?: "Random result failed to send.", Toast.LENGTH_SHORT).show()
    }
}
