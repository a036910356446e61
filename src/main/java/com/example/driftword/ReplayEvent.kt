/*
 * Sealed replay events; every subtype supplies timestamp and bonus units.
 */
package com.example.driftword

sealed class ReplayEvent {
    abstract val timestampUnits: Int
    abstract val bonusUnits: Int

    /**
     * A word event also records a path index, whether it was hinted, and isReversed, which
     * defaults to false.
     */
    data class Word(
        override val timestampUnits: Int,
        override val bonusUnits: Int,
        val pathIndex: Int,
        val wasHinted: Boolean,
        val isReversed: Boolean = false
    ) : ReplayEvent()
}
