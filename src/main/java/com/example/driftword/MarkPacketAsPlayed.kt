/*
 * Marks a challenge as played, using an id derived from the packet's URL-safe Base64-decoded
 * bytes, so it matches stored challenge ids.
 */
package com.example.driftword

import android.content.Context
import android.util.Base64

internal fun markPacketAsPlayed(packetToMark: String, appContext: Context) {
    try {
        val decoded = Base64.decode(packetToMark, Base64.URL_SAFE)
        val packetId = DriftWordReplayProtocol.generateChallengeId(decoded)
        ChallengeStore.markAsPlayed(appContext, packetId)
    } catch (_: Exception) {
        // Decode and ID failures are silently ignored.
    }
}
