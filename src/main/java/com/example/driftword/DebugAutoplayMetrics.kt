/*
 * Holds one autoplay game's live counters in Compose snapshot state. The runner writes the game,
 * turn, regen-average, unique-word and shape counts, and bumps per-cell visits. The four coverage
 * figures below recompute from the 25-entry list whenever it changes. reset zeroes every writable
 * value in place, so the same list object and its observers carry over between games.
 */
package com.example.driftword

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Live autoplay counters held in snapshot state so Compose can observe them.
 */
class DebugAutoplayMetrics {
    var currentGame by mutableIntStateOf(0)
    var currentTurn by mutableIntStateOf(0)
    var runningAvgRegenMs by mutableLongStateOf(0L)
    var runningUniquePlayed by mutableIntStateOf(0)
    var runningUniqueSeen by mutableIntStateOf(0)
    var flatCount by mutableIntStateOf(0)
    var slantCount by mutableIntStateOf(0)
    var bentCount by mutableIntStateOf(0)
    var zigzagCount by mutableIntStateOf(0)

    /** Per-cell visit counts, one entry for each of the 25 cells. */
    val coverageCounts: SnapshotStateList<Int> = mutableStateListOf()

    /**
     * Covered and void together add up to the list's size. Hot means three or more visits, so
     * counts [0, 1, 3, 0, …] give covered 2, hot 1 and max heat 3.
     */
    val coveredCells: Int by derivedStateOf { coverageCounts.count { it > 0 } }
    val voidCells: Int by derivedStateOf { coverageCounts.count { it == 0 } }
    val hotCells: Int by derivedStateOf { coverageCounts.count { it >= 3 } }
    val maxCellHeat: Int by derivedStateOf { coverageCounts.maxOrNull() ?: 0 }

    init {
        repeat(25) { coverageCounts.add(0) }
    }

    fun reset() {
        currentGame = 0
        currentTurn = 0
        runningAvgRegenMs = 0L
        runningUniquePlayed = 0
        runningUniqueSeen = 0
        flatCount = 0
        slantCount = 0
        bentCount = 0
        zigzagCount = 0
        // Entries are overwritten, not cleared, so the list keeps its 25 slots for the runner's
        // row * 5 + column indexing.
        for (i in coverageCounts.indices) {
            coverageCounts[i] = 0
        }
    }
}
