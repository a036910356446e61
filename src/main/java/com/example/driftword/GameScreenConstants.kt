/*
 * Shared numbers for the game screen: hint bank limits, time values in seconds and animation
 * durations in milliseconds, along with a check for whether the app is debuggable.
 */
package com.example.driftword

import android.content.Context
import android.content.pm.ApplicationInfo

const val MAX_HINT_BANK = 10

const val STARTING_HINT_BANK = 3

const val DEFAULT_REWARD_BASE_SECONDS = 12f

const val DEFAULT_PER_WORD_BONUS_SECONDS = 12f

const val DEFAULT_START_TIME_SECONDS = 60f

/**
 * True only when the FLAG_DEBUGGABLE bit is set in the app's flags.
 */
fun isDriftWordDebugBuild(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

const val REJECT_FLASH_MS = 80L

const val ACCEPT_FLASH_MS = 60L

const val REJECT_UNWIND_STEP_MS = 30L

const val LETTER_SHRINK_MS = 60L

const val LETTER_REGROW_MS = 75L
