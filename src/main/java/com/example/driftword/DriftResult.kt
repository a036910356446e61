/*
 * Immutable value pairing a percentile with a player count, compared by value.
 */
package com.example.driftword

data class DriftResult(val percentile: Int, val players: Int)
