/*
 * Reads the player identity through DriftWordSettings.getPlayerIdentity for the given context.
 */
package com.example.driftword

suspend fun loadPlayerIdentity(appContext: android.content.Context): PlayerIdentity = DriftWordSettings.getPlayerIdentity(appContext)
