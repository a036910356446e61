package com.example.driftword

/** A challenge whose name the game flow notices show under the board: "Challenge <id>: <name>". */
data class DailyChallengeDefinition(val id: String, val name: String)
