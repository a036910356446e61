/*
 * Passes the store's duel list, unchanged, to suspending callers.
 */
package com.example.driftword

import android.content.Context

suspend fun loadDuels(appContext: Context): List<SavedReplay> {
    return ReplayStore.loadAllDuels(appContext)
}
