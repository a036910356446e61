/*
 * Holds a player's id, display name and flag code as plain strings.
 */
package com.example.driftword

data class PlayerIdentity(
    val playerId: String,
    val displayName: String,
    val flagCode: String,
)
