/*
 * Passes the store's replay history, unchanged, to suspending callers.
 */
package com.example.driftword

import android.content.Context

suspend fun loadHistory(appContext: Context): List<SavedReplay> {
    return ReplayStore.loadAllReplays(appContext)
}
