/*
 * Makes the same ChallengeStore.loadAllChallenges call again and returns its list unchanged.
 */
package com.example.driftword

suspend fun loadChallenges(appContext: android.content.Context): List<Challenge> = ChallengeStore.loadAllChallenges(appContext)
