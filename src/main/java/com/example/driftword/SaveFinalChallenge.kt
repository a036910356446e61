/*
 * Stores a challenge with only the sender side filled in, from explicit values; a blank name
 * becomes Challenger and a blank flag becomes US.
 */
package com.example.driftword

suspend fun saveFinalChallenge(context: android.content.Context, finalName: String, finalFlagCode: String, finalScore: Int, packet: String, finalSenderId: String?): Boolean {
    val senderName = finalName.ifBlank { "Challenger" }
    val senderFlag = finalFlagCode.ifBlank { "US" }
    // The four middle nulls leave the challenger-side fields empty.
    return ChallengeStore.saveChallenge(context, senderName, senderFlag, finalScore, packet, null, null, null, null, finalSenderId, null)
}
