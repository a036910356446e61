package com.example.driftword

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performExitGame(
    packetToMark: String,
    appContext: Context,
    storedChallenges: MutableState<List<Challenge>>
) {
    withContext(Dispatchers.IO) {
        markPacketAsPlayed(packetToMark, appContext)
    }
    // Runs after marking, so the reloaded list includes the played flag. A failed mark still
    // reloads.
    // Assigned back on the caller's context, not the IO dispatcher.
    storedChallenges.value = withContext(Dispatchers.IO) {
        loadStoredChallenges(appContext)
    }
}
