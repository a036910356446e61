/*
 * Returns ReplayStore's personal-best replay, or null when it has none.
 */
package com.example.driftword

import android.content.Context

fun loadPersonalBestReplay(context: Context): SavedReplay? {
    return ReplayStore.loadPersonalBest(context)
}
