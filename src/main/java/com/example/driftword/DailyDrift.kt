package com.example.driftword

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Today's Daily Drift. The day is the UTC date, so every player gets the same key and seed on one
 * day and another the next; the seed is the key's digits, e.g. "2025-03-07" gives 20250307.
 */
object DailyDrift {
    fun todayKey(): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    fun todaySeed(): Long = todayKey().replace("-", "").toLong()
}
