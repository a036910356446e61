/*
 * Stateless helpers for automated play, each using (row, column) pairs for cells. One turns a path
 * into HexCellModel cells labelled with the grid letters. One picks the next legal word, favouring
 * fresh cells and seeded words. One classifies a path by how its row numbers move.
 */
package com.example.driftword

fun buildGhostPath(
    rows: List<String>,
    path: List<Pair<Int, Int>>,
): List<HexCellModel> {
    // Each pair indexes rows by row, then character by column, so an out-of-range pair throws
    // instead of being skipped.
    return path.map { (row, col) ->
        HexCellModel(
            row = row,
            column = col,
            label = rows[row][col].toString(),
        )
    }
}

fun chooseAutoplayWord(
    legalWords: List<LegalWordMatch>,
    previousPath: List<Pair<Int, Int>>,
    touchedCells: Set<Pair<Int, Int>>,
): LegalWordMatch? {
    if (legalWords.isEmpty()) return null
    // This compares whole paths, so a word traced along a different path still counts as new.
    val withoutReplay = legalWords.filterNot { it.path == previousPath }
    // Only the previous path is available, so replaying it is allowed.
    if (withoutReplay.isEmpty()) return legalWords.random()
    // Prefer words that revisit the fewest already touched cells, allowing one extra.
    val candidates = withoutReplay
        .sortedBy { word -> word.path.count { it in touchedCells } }
        .takeWhile { word ->
            word.path.count { it in touchedCells } <= (
                withoutReplay.minOfOrNull { candidate -> candidate.path.count { it in touchedCells } } ?: 0
                ) + 1
        }

    // Example: touched counts 0, 1, 1 and 3 give a minimum of 0, so the first three stay; any
    // seeded ones among them are then chosen first.
    val seededCandidates = candidates.filter { it.isSeeded }
    if (seededCandidates.isNotEmpty()) {
        return seededCandidates.random()
    }
    return candidates.random()
}

/**
 * Only row numbers are examined, so column changes never affect the result.
 */
fun describePathShape(path: List<Pair<Int, Int>>): String {
    if (path.size < 2) return "flat"
    val rowSpan = path.map { it.first }.distinct().size
    // Example: rows 2, 3, 4 give deltas 1, 1 and no change, which is "slant"; rows 2, 3, 3 give 1,
    // 0 and one change, which is "bent".
    val deltas = path.map { it.first }.zipWithNext { a, b -> b - a }
    val directionChanges = deltas
        .zipWithNext()
        .count { (a, b) -> a != b }
    return when {
        rowSpan == 1 -> "flat"
        directionChanges == 0 -> "slant"
        directionChanges == 1 -> "bent"
        else -> "zigzag"
    }
}
