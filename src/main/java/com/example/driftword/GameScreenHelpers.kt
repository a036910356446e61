/*
 * Turns taps and drags on the hex board into a selected path of at most five cells that must begin
 * on a column-0 cell, and also supplies small Compose overlays for debug and word readouts. Each
 * selection function edits the caller's path list in place and returns a SelectionChange saying
 * what happened, so the caller owns the list and reacts to the result. Tap selection grows the
 * path one DriftWordRules strict forward step at a time. The cell-aware drag variant instead snaps
 * the path onto the best-matching route from DriftWordRules.strictPaths. trimPathByFingerPosition
 * backtracks by comparing the finger's x position with cell centres.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Only column-0 cells may start or restart a selection; every restart branch below goes through
 * this check.
 */
internal fun isStartableEdge(cell: HexCellModel): Boolean {
    return cell.column == 0
}

/**
 * Checks are ordered: empty path, then re-tapping a selected cell, then the full-length cap, then
 * forward extension, then tail reroute, and finally a restart. The first one that applies decides
 * the result, and the path is left untouched when NONE is returned.
 */
internal fun applyTapSelectionStrict(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel
): SelectionChange {
    if (selectedPath.isEmpty()) {
        return startSelectionIfAllowed(selectedPath, hit)
    }

    // Tapping a cell already in the path cuts everything after it. Tapping the current tail
    // changes nothing.
    val existingIndex = indexOfCoord(selectedPath, hit)
    if (existingIndex >= 0) {
        return trimSelectionToIndex(selectedPath, existingIndex)
    }

    // A path of five cells cannot grow, so the only thing that can still happen is a restart on a
    // column-0 cell.
    if (selectedPath.size >= 5) {
        return if (isStartableEdge(hit)) {
            selectedPath.clear()
            selectedPath.add(hit)
            SelectionChange.STARTED
        } else {
            SelectionChange.NONE
        }
    }

    val head = selectedPath.first()
    val tail = selectedPath.last()
    // The step direction depends on which side the head sits. From column 0 the step runs tail to
    // hit. From column 4 the arguments are swapped, so the path is read backwards.
    val canExtend = when (head.column) {
        0 -> DriftWordRules.isStrictForwardStep(toBoardCell(tail), toBoardCell(hit))
        4 -> DriftWordRules.isStrictForwardStep(toBoardCell(hit), toBoardCell(tail))
        else -> false
    }

    if (canExtend) {
        selectedPath.add(hit)
        return SelectionChange.ADDED
    }

    // If the hit cannot follow the tail but can follow the cell before it, the tail is swapped for
    // the hit and the length stays the same.
    if (selectedPath.size > 1) {
        val previous = selectedPath[selectedPath.lastIndex - 1]
        val canRerouteTail = when (head.column) {
            0 -> DriftWordRules.isStrictForwardStep(toBoardCell(previous), toBoardCell(hit))
            4 -> DriftWordRules.isStrictForwardStep(toBoardCell(hit), toBoardCell(previous))
            else -> false
        }
        if (canRerouteTail) {
            selectedPath[selectedPath.lastIndex] = hit
            return SelectionChange.REROUTED
        }
    }

    // A column-0 hit that fits nowhere else drops the whole path and starts a new one there.
    if (isStartableEdge(hit)) {
        selectedPath.clear()
        selectedPath.add(hit)
        return SelectionChange.STARTED
    }

    return SelectionChange.NONE
}

/**
 * Without the board cells, a drag step behaves exactly like a tap.
 */
internal fun applyDragSelectionStrict(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel
): SelectionChange = applyTapSelectionStrict(selectedPath, hit)

/**
 * Same first two checks as a tap, but extension is replaced by snapping to a whole strict route,
 * so one drag event can add or swap several cells at once.
 */
internal fun applyDragSelectionStrict(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel,
    cells: List<HexCellModel>
): SelectionChange {
    if (selectedPath.isEmpty()) {
        return startSelectionIfAllowed(selectedPath, hit)
    }

    val existingIndex = indexOfCoord(selectedPath, hit)
    if (existingIndex >= 0) {
        return trimSelectionToIndex(selectedPath, existingIndex)
    }

    // A null result means no route passes through the hit while sharing at least the head cell, or
    // the path is already five long, or a route cell is missing from cells.
    val source = resolveBestInputPath(selectedPath, hit, cells)
    if (source != null) {
        // Returning NONE when the resolved route equals the current path stops repeated drag
        // events over the same cell from reporting changes.
        if (sameCoordsAs(source, selectedPath)) {
            return SelectionChange.NONE
        }
        val previousSize = selectedPath.size
        val sharedPrefix = longestSharedPrefixLength(selectedPath, source)
        selectedPath.clear()
        selectedPath.addAll(source)
        // Example: [A,B,C] becoming [A,B] is BACKTRACKED. [A,B,C] becoming [A,D,E,F] is REROUTED,
        // because the shared prefix 1 is less than 3. [A,B] becoming [A,B,C,D] is ADDED.
        return when {
            source.size < previousSize -> SelectionChange.BACKTRACKED
            sharedPrefix < previousSize -> SelectionChange.REROUTED
            source.size > previousSize -> SelectionChange.ADDED
            else -> SelectionChange.REROUTED
        }
    }

    if (isStartableEdge(hit)) {
        selectedPath.clear()
        selectedPath.add(hit)
        return SelectionChange.STARTED
    }

    return SelectionChange.NONE
}

/**
 * A column-0 hit always restarts the path, unless the path is already just that cell. After that,
 * the ordinary drag rules apply.
 */
internal fun applyDragStartSelectionStrict(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel
): SelectionChange {
    if (isStartableEdge(hit)) {
        if (selectedPath.size == 1 && sameCoordAs(selectedPath[0], hit)) {
            return SelectionChange.NONE
        }
        selectedPath.clear()
        selectedPath.add(hit)
        return SelectionChange.STARTED
    }

    // The hit is not in column 0 here, so this call can only return NONE.
    if (selectedPath.isEmpty()) {
        return startSelectionIfAllowed(selectedPath, hit)
    }

    val existingIndex = indexOfCoord(selectedPath, hit)
    if (existingIndex >= 0) {
        return trimSelectionToIndex(selectedPath, existingIndex)
    }

    // Calls the two-argument overload, so it uses the tap rules.
    val dragSelection = applyDragSelectionStrict(selectedPath, hit)
    if (dragSelection != SelectionChange.NONE) {
        return dragSelection
    }

    return SelectionChange.NONE
}

/**
 * Same as the overload above, except the fallback uses route snapping over cells.
 */
internal fun applyDragStartSelectionStrict(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel,
    cells: List<HexCellModel>
): SelectionChange {
    if (isStartableEdge(hit)) {
        if (selectedPath.size == 1 && sameCoordAs(selectedPath[0], hit)) {
            return SelectionChange.NONE
        }
        selectedPath.clear()
        selectedPath.add(hit)
        return SelectionChange.STARTED
    }

    if (selectedPath.isEmpty()) {
        return startSelectionIfAllowed(selectedPath, hit)
    }

    val existingIndex = indexOfCoord(selectedPath, hit)
    if (existingIndex >= 0) {
        return trimSelectionToIndex(selectedPath, existingIndex)
    }

    val dragSelection = applyDragSelectionStrict(selectedPath, hit, cells)
    if (dragSelection != SelectionChange.NONE) {
        return dragSelection
    }

    return SelectionChange.NONE
}

/**
 * Replaces any existing path with the single hit cell, or leaves it alone if the hit is not in
 * column 0.
 */
private fun startSelectionIfAllowed(
    selectedPath: MutableList<HexCellModel>,
    hit: HexCellModel
): SelectionChange {
    if (!isStartableEdge(hit)) {
        return SelectionChange.NONE
    }
    selectedPath.clear()
    selectedPath.add(hit)
    return SelectionChange.STARTED
}

/**
 * index must be a valid position in selectedPath. The cell at index stays as the new tail.
 */
private fun trimSelectionToIndex(
    selectedPath: MutableList<HexCellModel>,
    index: Int
): SelectionChange {
    if (index == selectedPath.lastIndex) {
        return SelectionChange.NONE
    }
    while (selectedPath.size > index + 1) {
        selectedPath.removeAt(selectedPath.lastIndex)
    }
    return SelectionChange.BACKTRACKED
}

/**
 * Returns the route prefix that ends at hit, as real board cells, or null. The route is at most
 * five long and always keeps at least the current head.
 */
private fun resolveBestInputPath(
    currentPath: List<HexCellModel>,
    hit: HexCellModel,
    cells: List<HexCellModel>
): List<HexCellModel>? {
    if (currentPath.isEmpty()) {
        return if (isStartableEdge(hit)) listOf(hit) else null
    }
    if (currentPath.size >= 5) {
        return null
    }

    // Coordinates are compared as (row, column) pairs so that routes from DriftWordRules can be
    // matched against HexCellModel cells.
    val currentCoords = currentPath.map { it.row to it.column }
    val hitCoord = hit.row to hit.column

    // The best candidate keeps the most of the current path, then reaches furthest along its path
    // to the hit cell; the lowest rowMovementCost decides any tie left after those two.
    val best = playableStrictInputPaths()
        .asSequence()
        .mapNotNull { candidateCoords ->
            candidateForInputPath(candidateCoords, currentCoords, hitCoord)
        }
        .maxWithOrNull(
            compareBy<InputPathCandidate> { it.stablePrefixLength }
                .thenBy { it.hitIndex }
                .thenByDescending { it.rowMovementCost }
        )
        ?: return null

    // Map the chosen coordinates back to board cells; give up if any cell is missing.
    val bestCoords = best.coords.take(best.hitIndex + 1)
    // Cells are looked up by coordinates. If any route cell is absent from cells, the result is
    // shorter and gets rejected below.
    val resolved = bestCoords.mapNotNull { coord ->
        cells.firstOrNull { it.row == coord.first && it.column == coord.second }
    }
    return if (resolved.size == bestCoords.size) resolved else null
}

/**
 * Scores one strict route against the current path. Returns null if the route skips the hit,
 * shares no leading cell, or would reach the hit beyond five cells.
 */
private fun candidateForInputPath(
    candidateCoords: List<Pair<Int, Int>>,
    currentCoords: List<Pair<Int, Int>>,
    hitCoord: Pair<Int, Int>
): InputPathCandidate? {
    val hitIndex = candidateCoords.indexOf(hitCoord)
    if (hitIndex < 0) {
        return null
    }

    // The prefix is only checked up to the hit's position, so the hit itself is never counted as
    // shared. Example: with current [(2,0),(2,1),(1,2)] and the hit at route index 1, only the
    // first one cell can count.
    val maxPrefix = minOf(currentCoords.size, hitIndex)
    val stablePrefixLength = (maxPrefix downTo 0).firstOrNull { length ->
        candidateCoords.take(length) == currentCoords.take(length)
    } ?: return null

    if (stablePrefixLength == 0 || hitIndex < stablePrefixLength) {
        return null
    }

    // Example: a hit at index 4 gives a five-cell path, which is allowed. A hit at index 5 would
    // need six cells, so the route is dropped.
    val resolvedSize = hitIndex + 1
    if (resolvedSize > 5) {
        return null
    }

    // Adds up the absolute row changes between consecutive cells up to the hit. For example, rows
    // 2,2,1,1 cost 0+1+0 = 1. This is used only as the last tie-breaker.
    val rowMovementCost = candidateCoords
        .take(resolvedSize)
        .zipWithNext()
        .sumOf { (from, to) -> abs(from.first - to.first) }

    return InputPathCandidate(
        coords = candidateCoords,
        stablePrefixLength = stablePrefixLength,
        hitIndex = hitIndex,
        rowMovementCost = rowMovementCost
    )
}

/**
 * DriftWordRules names the column col, and it is mapped here to the same (row, column) pair order
 * used elsewhere in this file.
 */
private fun playableStrictInputPaths(): List<List<Pair<Int, Int>>> {
    return DriftWordRules.strictPaths.map { path ->
        path.map { cell -> cell.row to cell.col }
    }
}

/**
 * Only row and column are compared, never other fields of the cells.
 */
private fun sameCoordsAs(path: List<HexCellModel>, other: List<HexCellModel>): Boolean {
    if (path.size != other.size) {
        return false
    }
    return path.indices.all { sameCoordAs(path[it], other[it]) }
}

/**
 * Example: [A,B,C] against [A,B,D,E] gives 2.
 */
private fun longestSharedPrefixLength(path: List<HexCellModel>, other: List<HexCellModel>): Int {
    val maxPrefix = minOf(path.size, other.size)
    var index = 0
    while (index < maxPrefix && sameCoordAs(path[index], other[index])) {
        index += 1
    }
    return index
}

/**
 * Returns the first position whose coordinates match cell, or -1 if there is none.
 */
private fun indexOfCoord(path: List<HexCellModel>, cell: HexCellModel): Int {
    path.forEachIndexed { index, existing ->
        if (sameCoordAs(existing, cell)) {
            return index
        }
    }
    return -1
}

private fun sameCoordAs(cell: HexCellModel, other: HexCellModel): Boolean {
    return cell.row == other.row && cell.column == other.column
}

/**
 * Only row and column are carried into the BoardCell used by the step rules.
 */
private fun toBoardCell(cell: HexCellModel): BoardCell = BoardCell(cell.row, cell.column)

/**
 * fingerX must be in pixels, in the same local coordinate space as the placement x offsets. The
 * head cell is never removed.
 */
internal fun trimPathByFingerPosition(
    selectedPath: MutableList<HexCellModel>,
    fingerX: Float,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    density: Density,
    currentHitCell: HexCellModel? = null
): SelectionChange {
    if (selectedPath.size < 2) return SelectionChange.NONE
    var removed = false

    // Each pass compares the finger with the midpoint between the last two cell centres, so a fast
    // swipe back can drop several cells in one call.
    while (selectedPath.size > 1) {
        val previous = selectedPath[selectedPath.lastIndex - 1]
        val tail = selectedPath.last()
        // The cell currently under the finger is kept, even if the finger has crossed the
        // midpoint.
        if (currentHitCell != null && sameCoordAs(tail, currentHitCell)) {
            break
        }
        val previousCenterX = localCellCenterX(previous, placements, layout, density)
        val tailCenterX = localCellCenterX(tail, placements, layout, density)
        // Example: centres at 100 and 160 give a midpoint of 130. A finger at 120 drops the tail.
        // A finger at 140 keeps it and stops the loop.
        val midLine = (previousCenterX + tailCenterX) * 0.5f
        if (fingerX < midLine) {
            selectedPath.removeAt(selectedPath.lastIndex)
            removed = true
        } else {
            break
        }
    }
    return if (removed) SelectionChange.BACKTRACKED else SelectionChange.NONE
}

/**
 * Converts the cell's left x offset plus half the hex width from dp to pixels. first throws if the
 * cell has no placement.
 */
private fun localCellCenterX(
    cell: HexCellModel,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    density: Density
): Float {
    val p = placements.first { it.cell.row == cell.row && it.cell.column == cell.column }
    return with(density) { p.x.toPx() + layout.hexWidth.toPx() * 0.5f }
}

/**
 * Returns an empty string for zero or negative values. Otherwise it picks the English ordinal
 * suffix.
 */
internal fun getOrdinalLabel(n: Int): String {
    if (n <= 0) return ""
    val mod100 = n % 100
    // 11, 12 and 13 take "th" despite their last digit. For example, 112 gives "112th" while 21
    // gives "21st".
    if (mod100 in 11..13) return "${n}th"
    return when (n % 10) {
        1 -> "${n}st"
        2 -> "${n}nd"
        3 -> "${n}rd"
        else -> "${n}th"
    }
}

/**
 * Shows three monospace lines of run statistics, all taken directly from the parameters.
 */
@Composable
internal fun DebugLiveHud(
    gameNumber: Int,
    totalGames: Int,
    turnNumber: Int,
    maxTurns: Int,
    avgRegenMs: Long,
    uniquePlayed: Int,
    uniqueSeen: Int,
    flatCount: Int,
    slantCount: Int,
    bentCount: Int,
    zigzagCount: Int,
    coveredCells: Int,
    voidCells: Int,
    hotCells: Int,
    maxCellHeat: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x22000000))
            .border(1.dp, DriftWordColors.GoldDeep, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "G$gameNumber/$totalGames T$turnNumber/$maxTurns regen:${avgRegenMs}ms",
                color = DriftWordColors.Letter,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "uniq:$uniquePlayed seen:$uniqueSeen flat:$flatCount sl:$slantCount be:$bentCount zz:$zigzagCount",
                color = DriftWordColors.Letter,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The covered-cell total is shown against a fixed 25.
            Text(
                text = "cov:$coveredCells/25 void:$voidCells hot:$hotCells max:$maxCellHeat",
                color = DriftWordColors.Letter,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Lists each distinct legal word with its score. Seeded words get a star. A gold debug line above
 * the list compares game time with audio time.
 */
@Composable
internal fun LegalWordsHud(
    legalWords: List<LegalWordMatch>,
    dictionary: Dictionary,
    rewardBaseSeconds: Float,
    gameTime: Float = 0f,
    wavTime: Float = 0f,
    modifier: Modifier = Modifier
) {
    // Recomputed only when the words, dictionary or base change. For duplicate words, distinctBy
    // keeps the first match.
    val playableWords = remember(legalWords, dictionary, rewardBaseSeconds) {
        legalWords
            .distinctBy { it.word }
            .map { match ->
                val zipf = dictionary.zipfFrequencyFor(match.word)
                val rawTime = rewardBaseSeconds - zipf
                // The score is the base minus the word's Zipf frequency, clamped to the range from
                // 2 to the base. Example: base 8 and Zipf 4.5 give 3.5, while Zipf 7 gives 1,
                // which is raised to 2. coerceIn throws if rewardBaseSeconds is below 2.
                val score = rawTime.coerceIn(2f, rewardBaseSeconds)
                val badge = if (match.isSeeded) "${match.word}*" else match.word
                "$badge ${formatOneDecimal(score)}"
            }
            .sorted()
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .heightIn(max = 140.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE6000000))
            .border(1.5.dp, DriftWordColors.GoldBase, RoundedCornerShape(12.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        val scrollState = rememberScrollState()
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Small gold-gradient line with game vs. audio timing
            val debugString = "DEBUG: GAME ${formatOneDecimal(gameTime)} WAV ${formatOneDecimal(wavTime)} DIFF ${formatOneDecimal(wavTime - gameTime)}"
            
            val goldBrush = Brush.horizontalGradient(
                colors = listOf(DriftWordColors.GoldBase, DriftWordColors.GoldHot, DriftWordColors.GoldBase)
            )
            
            Text(
                text = debugString,
                style = TextStyle(
                    brush = goldBrush,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            )
            
            // Only this text scrolls, inside a box capped at 140.dp, so a long word list stays
            // within the overlay.
            Text(
                text = "PLAYABLE (${playableWords.size}): ${playableWords.joinToString(" - ")}",
                modifier = Modifier.verticalScroll(scrollState),
                color = DriftWordColors.Letter.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                lineHeight = 13.sp
            )
        }
    }
}

/**
 * The selected button uses HexFill and the others use HexFillDark. The label colour is the same
 * either way.
 */
@Composable
internal fun DebugSpeedButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Button(
        onClick = onClick,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DriftWordColors.HexFill else DriftWordColors.HexFillDark,
            contentColor = DriftWordColors.Letter
        )
    ) { Text(text = label, fontWeight = FontWeight.Black) }
}
