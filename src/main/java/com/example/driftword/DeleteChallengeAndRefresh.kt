/*
 * Deletes one stored challenge by id, then reloads every stored challenge into the Compose state
 * so observers see the removal.
 */
package com.example.driftword

import android.content.Context

import androidx.compose.runtime.MutableState

internal fun deleteChallengeAndRefresh(
    appContext: Context,
    challenge: Challenge,
    storedChallenges: MutableState<List<Challenge>>
) {
    ChallengeStore.deleteChallenge(appContext, challenge.id)
    storedChallenges.value = ChallengeStore.loadAllChallenges(appContext)
}
