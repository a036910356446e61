/*
 * Draws a hex letter board sized to the space it is given and turns taps and drags on it into
 * edits of a mutable selection path that the caller owns. The layout and cell placements are
 * computed once from the constraints and shared by hit testing in the two pointer handlers and by
 * drawing. Each gesture changes selectedPath in place through the selection helpers, then reports
 * the result through the haptic and selection-changed callbacks. Drawing is layered from bottom to
 * top: fills, trail overlays, borders, letters, and then the caller's top actions.
 */
package com.example.driftword

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag

/**
 * selectedPath is changed in place by the gesture handlers, while selectedCoords and
 * submissionState drive colouring. The caller must keep selectedCoords in step with the path, for
 * example from onSelectionChanged, because this function never derives one from the other.
 */
@Composable
fun DriftWordBoardViewport(
    cells: List<HexCellModel>,
    selectedPath: MutableList<HexCellModel>,
    secondaryPath: List<HexCellModel> = emptyList(),
    selectedCoords: Set<Pair<Int, Int>>,
    submissionState: SubmissionState,
    visualPath: List<HexCellModel> = emptyList(),
    visualState: SubmissionState = SubmissionState.NONE,
    legalWords: List<LegalWordMatch>,
    boardRows: List<String>,
    boardLocked: Boolean,
    gameFinished: Boolean,
    autoplayBuilding: Boolean,
    boardAnimation: BoardRenderAnimationState,
    hintedCells: Set<Pair<Int, Int>>,
    waitingForRelease: Boolean = false,
    onDragEnabledChange: (Boolean) -> Unit,
    onSnapshotSelectionState: () -> Unit,
    onApplySubmissionState: (SubmissionState) -> Unit,
    onSelectionChangeHaptic: (SelectionChange) -> Unit,
    onSelectionChanged: () -> Unit,
    modifier: Modifier = Modifier,
    onLayoutCalculated: (BoardLayout) -> Unit = {},
    topActions: @Composable (BoardLayout) -> Unit = {},
    isWatchMode: Boolean = false,
    isCompact: Boolean = false
) {
    // The pointerInput blocks restart only when their keys change, and these flags are not among
    // those keys. Reading them through rememberUpdatedState lets a running gesture handler see the
    // latest values instead of the ones captured when the block started.
    val currentBoardLocked by rememberUpdatedState(boardLocked)
    val currentWaitingForRelease by rememberUpdatedState(waitingForRelease)
    val currentGameFinished by rememberUpdatedState(gameFinished)
    val currentAutoplayBuilding by rememberUpdatedState(autoplayBuilding)
    val currentIsWatchMode by rememberUpdatedState(isWatchMode)
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // onLayoutCalculated runs inside remember, so it fires once each time the size or the
        // compact flag changes, not on every recomposition.
        val layout = remember(maxWidth, maxHeight, isCompact) {
            calculateBoardLayout(maxWidth, maxHeight, isCompact).also(onLayoutCalculated)
        }
        // Hit testing and drawing both read this one placement list, so a touch always maps to the
        // cell drawn under it.
        val placements = remember(cells, layout) { calculateCellPlacements(cells, layout) }
        // The path is turned into a set of (row, column) pairs so that checking each cell's visual
        // state is a lookup, not a scan of the path.
        val visualCoords = remember(visualPath) { visualPath.map { it.row to it.column }.toSet() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(placements, layout, density, boardRows, legalWords) {
                    // Drag mode is switched off at the start of every tap, even when input is
                    // blocked, so no earlier drag stays enabled.
                    detectTapGestures { pointerOffset ->
                        onDragEnabledChange(false)
                        
                        // Input is taken only when none of the five blocking flags is set. The
                        // same check guards the start of a drag and every drag step.
                        if (!currentBoardLocked && !currentWaitingForRelease && !currentGameFinished && !currentAutoplayBuilding && !currentIsWatchMode) {
                            val placement = findCellAtPoint(
                                touch = pointerOffset,
                                placements = placements,
                                layout = layout,
                                density = density
                            )
                            // A tap between cells changes nothing and fires no callbacks.
                            if (placement != null) {
                                // Both callbacks fire on every tap that lands on a cell, whatever
                                // change the helper returns.
                                val change = applyTapSelectionStrict(selectedPath, placement.cell)
                                onSelectionChangeHaptic(change)
                                onSelectionChanged()
                            }
                        }
                    }
                }
                .pointerInput(placements, layout, density, boardRows, legalWords) {
                    // True only while a drag started on an active selection; onDrag ignores moves otherwise.
                    var isDragMode = false
                    // Drags get their own pointerInput block with the same keys. A touch that
                    // moves past the touch slop is handled here rather than by the tap detector.
                    detectDragGestures(
                        onDragStart = { pointerOffset ->
                            android.util.Log.d("DW_INPUT", "onDragStart - boardLocked: $currentBoardLocked, waitingForRelease: $currentWaitingForRelease")
                            isDragMode = false
                            onDragEnabledChange(false)
                            
                            if (!currentBoardLocked && !currentWaitingForRelease && !currentGameFinished && !currentAutoplayBuilding && !currentIsWatchMode) {
                                val placement = findCellAtPoint(
                                    touch = pointerOffset,
                                    placements = placements,
                                    layout = layout,
                                    density = density
                                )
                                if (placement != null) {
                                    // The drag-start helper may change the path. Drag mode begins
                                    // only if the path is non-empty afterwards; otherwise the
                                    // gesture stays inert, although the haptic callback still
                                    // receives the change.
                                    val change = applyDragStartSelectionStrict(selectedPath, placement.cell, cells)
                                    onSelectionChangeHaptic(change)
                                    if (selectedPath.isNotEmpty()) {
                                        // The snapshot callback runs before BUILDING is applied,
                                        // so the caller sees the state as it was before this drag.
                                        onSnapshotSelectionState()
                                        onApplySubmissionState(SubmissionState.BUILDING)
                                        isDragMode = true
                                        onDragEnabledChange(true)
                                        onSelectionChanged()
                                    }
                                } else {
                                    // A drag that starts between cells can still continue a
                                    // selection that already exists. It takes no snapshot and
                                    // fires no selection-changed callback, because the path is not
                                    // touched here.
                                    if (selectedPath.isNotEmpty()) {
                                        onApplySubmissionState(SubmissionState.BUILDING)
                                        isDragMode = true
                                        onDragEnabledChange(true)
                                    }
                                }
                            } else {
                                // isDragMode stays false here, so onDrag ignores every move for
                                // the rest of this gesture.
                                android.util.Log.d("DW_INPUT", "onDragStart BLOCKED")
                            }
                        },
                        onDragEnd = {
                            android.util.Log.d("DW_INPUT", "onDragEnd")
                            isDragMode = false
                            onDragEnabledChange(false)
                        },
                        onDragCancel = {
                            android.util.Log.d("DW_INPUT", "onDragCancel")
                            isDragMode = false
                            onDragEnabledChange(false)
                        },
                        onDrag = { change, _ ->
                            if (!isDragMode || currentBoardLocked || currentWaitingForRelease || currentGameFinished || currentAutoplayBuilding || currentIsWatchMode) {
                                // Clearing the flag means that once a move is blocked, the rest of
                                // the gesture stays ignored even if the flags clear mid-drag. The
                                // event is consumed either way.
                                isDragMode = false
                                change.consume()
                                android.util.Log.d("DW_INPUT", "onDrag BLOCKED")
                                return@detectDragGestures
                            }
                            
                            val placement = findCellAtPoint(
                                touch = change.position,
                                placements = placements,
                                layout = layout,
                                density = density
                            )

                            val backtrackChange = trimPathByFingerPosition(selectedPath, change.position.x, placements, layout, density, placement?.cell)
                            if (backtrackChange != SelectionChange.NONE) {
                                // Trimming by finger position runs first. When it removes cells,
                                // the add step below is skipped for this move, so a single move
                                // event never both shortens and extends the path.
                                onSelectionChangeHaptic(backtrackChange)
                                onSelectionChanged()
                            }

                            if (placement != null && backtrackChange == SelectionChange.NONE) {
                                // Adding runs only when the finger is over a cell and nothing was
                                // trimmed. Callbacks fire only when the helper reports a change,
                                // so moving within the same cell stays silent.
                                val addChange = applyDragSelectionStrict(selectedPath, placement.cell, cells)
                                if (addChange != SelectionChange.NONE) {
                                    onSelectionChangeHaptic(addChange)
                                    onSelectionChanged()
                                }
                            }
                        }
                    )
                }
        ) {
            // Fills form the bottom layer. Each cell's state comes from both the live selection
            // and the separate visual path.
            placements.forEach { placement ->
                val baseState = visualStateFor(placement.cell, selectedCoords, submissionState, visualCoords, visualState)
                HexFillCell(
                    row = placement.cell.row,
                    column = placement.cell.column,
                    submissionState = baseState,
                    animation = boardAnimation,
                    showHint = hintedCells.contains(placement.cell.row to placement.cell.column),
                    modifier = Modifier
                        .offset(x = placement.x, y = placement.y)
                        .size(width = layout.hexWidth, height = layout.hexHeight)
                )
            }

            // The secondary trail is always composed, even when its list is empty, and it sits
            // beneath both selection trails.
            ChallengerTrailOverlay(
                selectedPath = secondaryPath,
                placements = placements,
                layout = layout,
                modifier = Modifier.fillMaxSize()
            )

            // The visual path trail is drawn only when it has cells and sits below the live
            // selection trail.
            if (visualPath.isNotEmpty()) {
                SelectionTrailOverlay(
                    selectedPath = visualPath,
                    placements = placements,
                    layout = layout,
                    submissionState = visualState,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // toList hands the overlay a copy of the mutable path taken at this composition.
            SelectionTrailOverlay(
                selectedPath = selectedPath.toList(),
                placements = placements,
                layout = layout,
                submissionState = submissionState,
                modifier = Modifier.fillMaxSize()
            )

            // Borders are drawn after the trails, so cell outlines sit on top of the trail lines.
            placements.forEach { placement ->
                HexBorderCell(
                    row = placement.cell.row,
                    column = placement.cell.column,
                    animation = boardAnimation,
                    hintHighlighted = hintedCells.contains(placement.cell.row to placement.cell.column),
                    modifier = Modifier
                        .offset(x = placement.x, y = placement.y)
                        .size(width = layout.hexWidth, height = layout.hexHeight)
                )
            }

            placements.forEach { placement ->
                val baseState = visualStateFor(placement.cell, selectedCoords, submissionState, visualCoords, visualState)
                // The delay grows by 30 for each step in row plus column, so cells farther from
                // row 0, column 0 come later. For example, row 2, column 3 gives (2 + 3) * 30 =
                // 150.
                val staggerDelay = (placement.cell.row + placement.cell.column) * 30
                HexLetter(
                    label = placement.cell.label,
                    radius = layout.radius,
                    selected = baseState != SubmissionState.NONE || hintedCells.contains(placement.cell.row to placement.cell.column),
                    regenDelay = staggerDelay,
                    modifier = Modifier
                        .offset(x = placement.x, y = placement.y)
                        .size(width = layout.hexWidth, height = layout.hexHeight)
                        .testTag("cell_${placement.cell.row}_${placement.cell.column}")
                )
            }
        }

        // Top actions get their own full-size Box after the board, so they draw above every board
        // layer and receive the computed layout.
        Box(modifier = Modifier.fillMaxSize()) {
            topActions(layout)
        }
    }
}
