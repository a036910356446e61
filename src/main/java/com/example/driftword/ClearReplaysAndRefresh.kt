/*
 * Clears stored replays on the IO dispatcher, then resets the Compose states so that observing
 * screens recompose.
 */
package com.example.driftword

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearReplaysAndRefresh(
    appContext: Context,
    clearBest: Boolean,
    recordedReplays: MutableState<List<SavedReplay>>,
    recordedDuels: MutableState<List<SavedReplay>>,
    personalBest: MutableState<SavedReplay?>
) {
    withContext(Dispatchers.IO) {
        ReplayStore.clearAll(appContext, clearBest)
        recordedReplays.value = emptyList()
        // Duels are reloaded from the store rather than emptied.
        recordedDuels.value = ReplayStore.loadAllDuels(appContext)
        // The personal best stays untouched unless clearBest is set.
        if (clearBest) {
            personalBest.value = null
        }
    }
}
