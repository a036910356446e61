/*
 * Pairs a startup ticker message with its isTrain flag.
 */
package com.example.driftword

data class StartupTickerState(
    val message: String,
    val isTrain: Boolean
)
