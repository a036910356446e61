package com.example.driftword

/**
 * Codes are unique within allOptions, so lookups match on code alone.
 */
data class CountryInfo(
    val code: String,   // ISO 2-letter code (e.g., "US", "GB") or a UK sub-flag id (e.g., "GB-ENG")
    val name: String,   // Display name (e.g., "United States", "England")
    val emoji: String   // Flag emoji
)
