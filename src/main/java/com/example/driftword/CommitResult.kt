/*
 * Pairs the next game session state with an optional regeneration report, which defaults to null.
 */
package com.example.driftword

data class CommitResult(val nextSession: GameSessionState, val regenReport: RegenReportEntry? = null)
