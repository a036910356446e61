package com.example.driftword

/**
 * One haptic pulse of a pattern: fired [delayMs] after the pattern starts, with one of
 * HapticFeedbackConstants.
 */
data class HapticPulse(val delayMs: Long, val feedbackConstant: Int)
