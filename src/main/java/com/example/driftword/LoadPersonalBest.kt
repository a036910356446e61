/*
 * Forwards to ReplayStore.loadPersonalBest and returns whatever that call yields.
 */
package com.example.driftword

suspend fun loadPersonalBest(appContext: android.content.Context) = ReplayStore.loadPersonalBest(appContext)
