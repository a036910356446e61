/*
 * Returns the stored personal best's encoded data, or null when there is no personal best.
 */
package com.example.driftword

import android.content.Context

suspend fun latestPbPacket(appContext: Context): String? {
    return ReplayStore.loadPersonalBest(appContext)?.encodedData
}
