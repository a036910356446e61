/*
 * Makes the same ChallengeStore.loadAllChallenges call as loadAllChallenges and returns its list.
 */
package com.example.driftword

suspend fun loadAllChallengesAgain(appContext: android.content.Context): List<Challenge> = ChallengeStore.loadAllChallenges(appContext)
