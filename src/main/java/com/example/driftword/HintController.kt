/*
 * Chooses which legal path to hint and which of its cells to mark. A current hint survives only
 * while it is still legal, and its reveal progress resets whenever the chosen path changes.
 */
package com.example.driftword

import kotlin.collections.buildSet
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.Pair

fun resolveActiveHintState(
    distinctLegalPaths: List<List<Pair<Int, Int>>>,
    currentHintPath: List<Pair<Int, Int>>,
    currentRevealCount: Int
): ActiveHintState {
    val normalizedDistinctLegalPaths = distinctLegalPaths.distinct()
    val path = when {
        currentHintPath.isNotEmpty() && normalizedDistinctLegalPaths.contains(currentHintPath) -> currentHintPath
        normalizedDistinctLegalPaths.isNotEmpty() -> normalizedDistinctLegalPaths.first()
        else -> emptyList()
    }
    // A 7-cell path with count 9 clamps to 5; a new or empty path restarts at 0.
    val revealCount = if (path.isEmpty() || path != currentHintPath) {
        0
    } else {
        currentRevealCount.coerceIn(0, path.size.coerceAtMost(5))
    }
    return ActiveHintState(path = path, revealCount = revealCount)
}

fun hintedCellsFor(
    path: List<Pair<Int, Int>>,
    revealCount: Int
): Set<Pair<Int, Int>> {
    if (revealCount <= 0 || path.isEmpty()) return emptySet()
    // The endpoints always show and the Set drops duplicates, so count 2 on a 4-cell path marks 3
    // cells.
    return buildSet {
        add(path.first())
        add(path.last())
        addAll(path.take(revealCount))
    }
}
