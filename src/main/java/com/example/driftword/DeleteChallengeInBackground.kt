package com.example.driftword

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Performs the deletion off the main thread, then publishes the reloaded list.
internal suspend fun deleteChallengeInBackground(
    appContext: Context,
    challenge: Challenge,
    storedChallenges: MutableState<List<Challenge>>
) {
    // The state assignment inside deleteChallengeAndRefresh also runs on this IO thread.
    withContext(Dispatchers.IO) {
        deleteChallengeAndRefresh(appContext, challenge, storedChallenges)
    }
}
