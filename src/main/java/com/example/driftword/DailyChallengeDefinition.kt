package com.example.driftword

/** A challenge the game flow notices name under the board: "Challenge <id>: <name>". */
data class DailyChallengeDefinition(val id: String, val name: String)
