/*
 * Plays short named haptic patterns on a view. Each public method hands a fixed pulse list to
 * runPattern. Zero-delay pulses fire at once, and later ones are posted to the view and tracked in
 * pendingCallbacks. A new pattern or cancelPending therefore drops any unplayed pulses from the
 * previous one. Newer feedback constants fall back to older ones on lower API levels.
 */
package com.example.driftword

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

internal class DriftWordHaptics(
    private val view: View
) {
    /**
     * When false, runPattern returns before cancelling, so pulses already posted still play.
     */
    var isEnabled: Boolean = true

    private val tick = HapticFeedbackConstants.CLOCK_TICK
    private val key = HapticFeedbackConstants.VIRTUAL_KEY
    /**
     * TEXT_HANDLE_MOVE needs API 27, so older devices get VIRTUAL_KEY.
     */
    private val move = if (Build.VERSION.SDK_INT >= 27) {
        HapticFeedbackConstants.TEXT_HANDLE_MOVE
    } else {
        HapticFeedbackConstants.VIRTUAL_KEY
    }
    private val contextClick = HapticFeedbackConstants.CONTEXT_CLICK
    /**
     * CONFIRM and REJECT need API 30, so both fall back to LONG_PRESS below that.
     */
    private val confirm = if (Build.VERSION.SDK_INT >= 30) {
        HapticFeedbackConstants.CONFIRM
    } else {
        HapticFeedbackConstants.LONG_PRESS
    }
    private val reject = if (Build.VERSION.SDK_INT >= 30) {
        HapticFeedbackConstants.REJECT
    } else {
        HapticFeedbackConstants.LONG_PRESS
    }

    /**
     * Holds only posted pulses that have not yet run, because each callback removes itself after
     * firing.
     */
    private val pendingCallbacks = mutableListOf<Runnable>()

    private val selectionStartPattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = contextClick)
    )
    private val selectionStepPattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = key),
        HapticPulse(delayMs = 14L, feedbackConstant = tick)
    )
    private val reroutePattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = move)
    )
    private val backtrackPattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = key),
        HapticPulse(delayMs = 20L, feedbackConstant = key)
    )
    /**
     * Delays count from the call, not from the previous pulse, so accept plays at 0, 18 and 36 ms.
     */
    private val acceptPattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = key),
        HapticPulse(delayMs = 18L, feedbackConstant = key),
        HapticPulse(delayMs = 36L, feedbackConstant = confirm)
    )
    private val rejectPattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = reject),
        HapticPulse(delayMs = 22L, feedbackConstant = reject),
        HapticPulse(delayMs = 48L, feedbackConstant = reject)
    )
    private val hintPulsePattern = listOf(
        HapticPulse(delayMs = 0L, feedbackConstant = contextClick)
    )

    fun selectionStart() {
        runPattern(selectionStartPattern)
    }

    fun selectionStep() {
        runPattern(selectionStepPattern)
    }

    fun reroute() {
        runPattern(reroutePattern)
    }

    fun backtrack() {
        runPattern(backtrackPattern)
    }

    fun accept() {
        runPattern(acceptPattern)
    }

    fun reject() {
        runPattern(rejectPattern)
    }

    fun hintPulse() {
        runPattern(hintPulsePattern)
    }

    fun cancelPending() {
        // removeCallbacks affects only runnables still queued, and ones that already ran were
        // removed from the list themselves.
        pendingCallbacks.forEach(view::removeCallbacks)
        pendingCallbacks.clear()
    }

    private fun runPattern(pattern: List<HapticPulse>) {
        if (!isEnabled) {
            return
        }

        // Cancelling first stops patterns from overlapping. For example, a second selectionStep
        // within 14 ms drops the first one's tick.
        cancelPending()

        pattern.forEach { pulse ->
            if (pulse.delayMs <= 0L) {
                // Immediate pulses run synchronously and are never tracked, so they cannot be
                // cancelled.
                view.performHapticFeedback(pulse.feedbackConstant)
                return@forEach
            }

            // lateinit lets the Runnable refer to itself so it can remove itself from
            // pendingCallbacks.
            lateinit var callback: Runnable
            callback = Runnable {
                view.performHapticFeedback(pulse.feedbackConstant)
                pendingCallbacks.remove(callback)
            }
            pendingCallbacks += callback
            view.postDelayed(callback, pulse.delayMs)
        }
    }
}
