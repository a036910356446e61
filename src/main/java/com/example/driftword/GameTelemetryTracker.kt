/*
 * Holds game telemetry counters, sums, extremes and flags as Compose snapshot state, so
 * composables that read them recompose when callers write new values. Each public property
 * forwards to its own private state holder, and the Int and Float holders are the specialized ones
 * that avoid boxing. reset() writes back the same starting values the holders are declared with,
 * so a reset tracker reads the same as a new one.
 */
package com.example.driftword

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class GameTelemetryTracker {
    /**
     * Keeping the holders private means outside code sees only plain Int, Float and Boolean
     * properties and never the state objects themselves.
     */
    private val sampleCountState = mutableIntStateOf(0)
    private val timerSumState = mutableFloatStateOf(0f)
    /**
     * timerMin and timerMax start at 1f rather than 0f, and reset() uses 1f too, so these starting
     * values must be changed in both places together.
     */
    private val timerMinState = mutableFloatStateOf(1f)
    private val timerMaxState = mutableFloatStateOf(1f)
    private val warningEntriesState = mutableIntStateOf(0)
    private val criticalEntriesState = mutableIntStateOf(0)
    /**
     * The Boolean flags use plain mutableStateOf because Compose has no Boolean-specialized state
     * holder.
     */
    private val wasWarningState = mutableStateOf(false)
    private val wasCriticalState = mutableStateOf(false)
    private val warningDurationState = mutableFloatStateOf(0f)
    private val criticalDurationState = mutableFloatStateOf(0f)
    private val maxPressureState = mutableFloatStateOf(0f)
    private val rewardCountState = mutableIntStateOf(0)
    private val rewardPotentialState = mutableFloatStateOf(0f)
    private val rewardActualState = mutableFloatStateOf(0f)
    private val rewardWasteState = mutableFloatStateOf(0f)
    private val rewardMaxState = mutableFloatStateOf(0f)
    private val gapCountState = mutableIntStateOf(0)
    private val gapSumState = mutableFloatStateOf(0f)
    private val gapMaxState = mutableFloatStateOf(0f)
    private val lastWordAtState = mutableFloatStateOf(0f)

    /**
     * Each getter reads the holder's value, so a read during composition subscribes that
     * composable to this one field.
     */
    var sampleCount: Int
        get() = sampleCountState.intValue
        set(value) { sampleCountState.intValue = value }

    var timerSum: Float
        get() = timerSumState.floatValue
        set(value) { timerSumState.floatValue = value }

    var timerMin: Float
        get() = timerMinState.floatValue
        set(value) { timerMinState.floatValue = value }

    var timerMax: Float
        get() = timerMaxState.floatValue
        set(value) { timerMaxState.floatValue = value }

    var warningEntries: Int
        get() = warningEntriesState.intValue
        set(value) { warningEntriesState.intValue = value }

    var criticalEntries: Int
        get() = criticalEntriesState.intValue
        set(value) { criticalEntriesState.intValue = value }

    var wasWarning: Boolean
        get() = wasWarningState.value
        set(value) { wasWarningState.value = value }

    var wasCritical: Boolean
        get() = wasCriticalState.value
        set(value) { wasCriticalState.value = value }

    var warningDuration: Float
        get() = warningDurationState.floatValue
        set(value) { warningDurationState.floatValue = value }

    var criticalDuration: Float
        get() = criticalDurationState.floatValue
        set(value) { criticalDurationState.floatValue = value }

    var maxPressure: Float
        get() = maxPressureState.floatValue
        set(value) { maxPressureState.floatValue = value }

    var rewardCount: Int
        get() = rewardCountState.intValue
        set(value) { rewardCountState.intValue = value }

    var rewardPotential: Float
        get() = rewardPotentialState.floatValue
        set(value) { rewardPotentialState.floatValue = value }

    var rewardActual: Float
        get() = rewardActualState.floatValue
        set(value) { rewardActualState.floatValue = value }

    var rewardWaste: Float
        get() = rewardWasteState.floatValue
        set(value) { rewardWasteState.floatValue = value }

    var rewardMax: Float
        get() = rewardMaxState.floatValue
        set(value) { rewardMaxState.floatValue = value }

    var gapCount: Int
        get() = gapCountState.intValue
        set(value) { gapCountState.intValue = value }

    var gapSum: Float
        get() = gapSumState.floatValue
        set(value) { gapSumState.floatValue = value }

    var gapMax: Float
        get() = gapMaxState.floatValue
        set(value) { gapMaxState.floatValue = value }

    var lastWordAt: Float
        get() = lastWordAtState.floatValue
        set(value) { lastWordAtState.floatValue = value }

    /**
     * Sets all twenty fields back to their declared starting values: 0 or 0f for counts, sums,
     * durations and maxima, false for both flags, and 1f for timerMin and timerMax. Any field
     * added to the class needs a matching line here, or it will keep its old value across a reset.
     */
    fun reset() {
        sampleCount = 0
        timerSum = 0f
        timerMin = 1f
        timerMax = 1f
        warningEntries = 0
        criticalEntries = 0
        wasWarning = false
        wasCritical = false
        warningDuration = 0f
        criticalDuration = 0f
        maxPressure = 0f
        rewardCount = 0
        rewardPotential = 0f
        rewardActual = 0f
        rewardWaste = 0f
        rewardMax = 0f
        gapCount = 0
        gapSum = 0f
        gapMax = 0f
        lastWordAt = 0f
    }
}
