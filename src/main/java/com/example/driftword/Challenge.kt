/*
 * Describes one challenge as a value: required sender details, plus optional challenger details.
 */
package com.example.driftword

/**
 * Omitted challenger fields default to null and both random flags to false; equality compares
 * every field.
 */
data class Challenge(
    val id: String,
    val senderName: String,
    val senderFlagCode: String,
    val score: Int,
    val encodedData: String,
    val timestamp: Long,
    val status: ChallengeStatus,
    val parentEncodedData: String? = null,
    val challengerName: String? = null,
    val challengerFlagCode: String? = null,
    val challengerScore: Int? = null,
    val senderId: String? = null,
    val challengerId: String? = null,
    val isRandomOpponent: Boolean = false,
    val isRandomReciprocal: Boolean = false
)
