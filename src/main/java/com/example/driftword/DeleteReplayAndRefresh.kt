/*
 * Deletes one replay by id on the IO dispatcher, then refreshes all three Compose states from the
 * store.
 */
package com.example.driftword

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteReplayAndRefresh(
    appContext: Context,
    replay: SavedReplay,
    recordedReplays: MutableState<List<SavedReplay>>,
    recordedDuels: MutableState<List<SavedReplay>>,
    personalBest: MutableState<SavedReplay?>
) {
    withContext(Dispatchers.IO) {
        ReplayStore.deleteReplay(appContext, replay.id)
        // All three states are reloaded rather than filtered locally, so each matches the store
        // after the delete.
        recordedReplays.value = ReplayStore.loadAllReplays(appContext)
        recordedDuels.value = ReplayStore.loadAllDuels(appContext)
        personalBest.value = ReplayStore.loadPersonalBest(appContext)
    }
}
