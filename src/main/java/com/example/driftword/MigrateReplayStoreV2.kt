/*
 * Runs ReplayStore.migrateV2 for the context and passes its result back.
 */
package com.example.driftword

suspend fun migrateReplayStoreV2(appContext: android.content.Context) = ReplayStore.migrateV2(appContext)
