package com.example.driftword

import java.util.Locale

/**
 * Country data with ISO codes and emoji flags.
 * Includes UK sub-flags (England/Scotland/Wales), Ireland, then alphabetical.
 */
object CountryData {

    /** Priority countries shown at top of picker, in this order */
    val priorityCodes = listOf("GB-ENG", "IE", "GB-SCT", "GB-WLS", "GB")

    /** UK sub-flags (not real ISO codes, but we use special identifiers) */
    val ukSubFlags = listOf(
        CountryInfo("GB-WLS", "Wales", "🏴󠁧󠁢󠁷󠁬󠁳󠁿"),
        CountryInfo("GB-ENG", "England", "🏴󠁧󠁢󠁥󠁮󠁧󠁿"),
        CountryInfo("GB-SCT", "Scotland", "🏴󠁧󠁢󠁳󠁣󠁴󠁿"),
        CountryInfo("GB", "United Kingdom", "🇬🇧"),
    )

    /** All ISO countries from system */
    val countries: List<CountryInfo> by lazy {
        // Names come from the device's default locale, so the sort order follows the device
        // language.
        Locale.getISOCountries().map { code ->
            val locale = Locale("", code)
            CountryInfo(
                code = code,
                name = locale.displayCountry,
                emoji = codeToEmoji(code)
            )
        }.sortedBy { it.name }
    }

    /** Full list: priority entries in priorityCodes order, then the rest alphabetically */
    val allOptions: List<CountryInfo> by lazy {
        // The ISO list already contains GB, so it is dropped here to avoid a second United Kingdom
        // entry.
        val allCountries = countries.filter { it.code != "GB" } + ukSubFlags // replace ISO GB with the UK flag entries

        // Split into priority and rest
        val priority = allCountries
            .filter { it.code in priorityCodes }
            .sortedBy { priorityCodes.indexOf(it.code) }

        val rest = allCountries
            .filter { it.code !in priorityCodes }
            .sortedBy { it.name }

        priority + rest
    }

    /** Convert country code to emoji flag */
    fun codeToEmoji(countryCode: String): String {
        // Sub-flag ids like "GB-ENG" fail this check, which is why ukSubFlags carries its own
        // emoji.
        if (countryCode.length != 2) return "🏳️"
        // Shifts uppercase 'A'..'Z' onto the Unicode regional indicator letters, e.g. 'I' (0x49)
        // becomes 0x1F1E6 + 8 = 0x1F1EE.
        val firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    /** Default to system locale country or US */
    @get:JvmName("defaultFlagCodeValue")
    val defaultFlagCode: String get() = getDefaultFlagCode()

    fun getDefaultFlagCode(): String {
        // Empty when the locale has no region.
        val country = Locale.getDefault().country
        return if (country.isNotBlank()) country else "US"
    }

    /** Get CountryInfo by code */
    fun getCountryByCode(code: String): CountryInfo? {
        // Linear scan; returns null for any code not in allOptions.
        return allOptions.find { it.code == code }
    }
}
