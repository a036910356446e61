/*
 * Returns every stored challenge by delegating straight to the challenge store.
 */
package com.example.driftword

import android.content.Context

internal fun loadStoredChallenges(appContext: Context): List<Challenge> {
    return ChallengeStore.loadAllChallenges(appContext)
}
