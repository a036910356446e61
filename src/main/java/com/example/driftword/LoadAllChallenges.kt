/*
 * Returns the challenge list from ChallengeStore.loadAllChallenges for the given context.
 */
package com.example.driftword

suspend fun loadAllChallenges(appContext: android.content.Context): List<Challenge> = ChallengeStore.loadAllChallenges(appContext)
