/*
 * Renders the demo board and its menu tiles inside the given constraints. A layout is derived from
 * the maximum width and height, and cells and menu cells are turned into positioned placements.
 * The reveal steps, progress, fade head and mode are combined into a per-cell effect of fill
 * amount, mirror amount and highlight flag. The layers are then emitted into one Box in a fixed
 * order: header, fills, footer, trail, borders, letters with touch blobs, and menu labels. Later
 * children draw over earlier ones, so this order decides which layer sits on top.
 */
package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// Draws the demo board inside a box with constraints: the header, the hex cells, the reveal path,
// borders, letters, touch blobs and the footer.
@Composable
fun DemoBoardBoxContent(
    onBoardLayout: (BoardLayout) -> Unit,
    cells: List<HexCellModel>,
    menuCells: List<HexCellModel>,
    revealSteps: MutableState<List<Pair<Int, Int>>>,
    progress: MutableFloatState,
    fadeHead: MutableFloatState,
    mode: MutableState<String>,
    renderState: BoardRenderAnimationState,
    marqueeMessages: List<String>,
    rankingsTrain: String,
    onDriftWorld: () -> Unit,
    playerName: String,
    flagCode: String,
    onChangeName: () -> Unit,
    marqueeIndex: MutableState<Int>,
    marqueeMode: MutableState<Int>,
    onPlayMatch: () -> Unit,
    onPlaySolo: () -> Unit,
    onDailyDrift: () -> Unit,
    onHighScore: () -> Unit,
    phase: Int,
    boxWithConstraints: BoxWithConstraintsScope
) {
    val density = LocalDensity.current
    // The layout is recomputed only when the maximum width or height changes, so every placement
    // keyed on it stays stable across ordinary recompositions.
    val layout = remember(boxWithConstraints.maxWidth, boxWithConstraints.maxHeight) {
        calculateBoardLayout(boxWithConstraints.maxWidth, boxWithConstraints.maxHeight)
    }
    
    // Keyed on the layout, so the callback runs after composition once per new layout rather than
    // on every recomposition.
    LaunchedEffect(layout) {
        onBoardLayout(layout)
    }

    val cellPlacements = remember(layout, cells) {
        calculateCellPlacements(cells, layout)
    }
    // Menu tiles are lifted 6dp above their computed spot, and the tile at row -1, column 2 is
    // lifted twice as far (12dp).
    val menuPlacements = remember(layout, menuCells) {
        calculateCellPlacements(menuCells, layout).map { placement ->
            val isHighScoreCell = placement.cell.row == -1 && placement.cell.column == 2
            val yOffset = if (isHighScoreCell) (-6).dp * 2f else (-6).dp
            placement.copy(y = placement.y + yOffset)
        }
    }
    // Maps row/column pairs to placements for the trail drawing; if two cells share coordinates,
    // the later one overwrites the earlier in the map.
    val placementMap = remember(cellPlacements) {
        buildMap { cellPlacements.forEach { put(it.cell.row to it.cell.column, it) } }
    }

    // Reading the state values here during composition makes this composable recompose whenever
    // they change.
    val currentRevealSteps = readRevealPairs(revealSteps)
    // Gives each revealed coordinate its step index; a coordinate listed twice keeps its later
    // index, because toMap keeps the last pair.
    val stepMap = remember(currentRevealSteps) {
        currentRevealSteps.mapIndexed { i, pair -> pair to i }.toMap()
    }
    val currentProgress = readProgress(progress)
    val currentFadeHead = readFadeHead(fadeHead)
    val currentMode = readMode(mode)

    // Keyed on progress and fade head, so this map is rebuilt whenever either animated value
    // changes.
    val effects = remember(stepMap, currentProgress, currentFadeHead, currentMode) {
        // Fractions are in step units: SWIPE gives mirrorFraction 1.25 and fadeFraction 0.15,
        // while TOUCH gives 0.625 and 0.075.
        val duration = if (currentMode == "TOUCH") 400f else 200f
        val mirrorFraction = 250f / duration
        val fadeFraction = 30f / duration
        cellPlacements.associate { placement ->
            val coords = placement.cell.row to placement.cell.column
            val step = stepMap[coords]
            // Cells outside the reveal path stay empty and unhighlighted.
            if (step == null) coords to Triple(0f, 0f, false)
            else {
                val t = currentProgress - step
                val fadeT = currentFadeHead - step
                // Once the fade head reaches this step, fill and mirror share one value and empty
                // together: fadeT 0.25 leaves both at 0.75.
                val (fillProg, mirrorProg) = if (fadeT >= 0f) {
                    val shared = (1f - fadeT).coerceIn(0f, 1f)
                    shared to shared
                } else {
                    // Shifting t by mirrorFraction makes fill start rising mirrorFraction steps
                    // before the cell's step and reach 1 at t = 0, with mirror lagging by
                    // fadeFraction. For example, in SWIPE with step 2 and progress 1, tt is 0.25,
                    // fillU is 0.2 and mirrorU is 0.08, which ease to 0.36 and about 0.154.
                    val tt = t + mirrorFraction
                    val fillU = (tt / mirrorFraction).coerceIn(0f, 1f)
                    val mirrorU = ((tt - fadeFraction) / mirrorFraction).coerceIn(0f, 1f)
                    // Ease-out curve: fast at first, then flattening to 1, so 0.5 maps to 0.75.
                    val easeOut: (Float) -> Float = { 1f - (1f - it) * (1f - it) }
                    easeOut(fillU) to easeOut(mirrorU)
                }
                // The letter is highlighted from 0.15 before its step until the fade head is 0.1
                // past it.
                coords to Triple(fillProg, mirrorProg, t >= -0.15f && fadeT < 0.1f)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Header sits just above the board, spanning the board width
        val headerTop = layout.boardTop - layout.hexHeight * 1.15f
        val currentMarqueeMode = readMarqueeMode(marqueeMode)
        // The rankings train replaces the message only in marquee mode 1, and only when the
        // rankings string has visible text.
        val showTrain = currentMarqueeMode == 1 && !rankingsTrain.isBlank()
        // An index outside the message list yields an empty header message instead of throwing.
        val headerMessage = marqueeMessages.getOrNull(readMarqueeIndex(marqueeIndex)) ?: ""
        DriftWordLiveHeader(
            boardAnimation = renderState,
            boardWidth = layout.boardWidth,
            topOfButtons = headerTop,
            message = headerMessage,
            isTrain = showTrain,
            onShowLeaderboard = onDriftWorld,
            modifier = Modifier.fillMaxWidth()
        )

        // The fallback triple covers placements missing from the effects map, drawing them empty.
        cellPlacements.forEach { placement ->
            val (fillProg, mirrorProg, _) = effects[placement.cell.row to placement.cell.column]
                ?: Triple(0f, 0f, false)
            Box(
                modifier = Modifier.offset(x = placement.x, y = placement.y)
                    .size(width = layout.hexWidth, height = layout.hexHeight),
                contentAlignment = Alignment.TopStart
            ) {
                HexFillCell(
                    row = placement.cell.row,
                    column = placement.cell.column,
                    submissionState = SubmissionState.NONE,
                    animation = renderState,
                    modifier = Modifier.fillMaxSize(),
                    swipeProgress = fillProg,
                    mirrorProgress = mirrorProg
                )
            }
        }

        // Tiles are identified by exact label text, including the line break, so any change to
        // label wording drops a tile to the no-op action.
        menuPlacements.forEach { placement ->
            val isPlayMatch = placement.cell.label == "PLAY\nMATCH"
            val isPlaySolo = placement.cell.label == "PLAY\nSOLO"
            val isDailyDrift = placement.cell.label == "DAILY\nDRIFT"
            val isDriftWorld = placement.cell.label == "DRIFT\nWORLD"
            val isHighScoreCell = placement.cell.row == -1 && placement.cell.column == 2
            // Label checks come before the position check, so a labelled tile at row -1, column 2
            // runs its label's action, not onHighScore. Unmatched tiles get a no-op.
            val action: () -> Unit = when {
                isPlayMatch -> onPlayMatch
                isPlaySolo -> onPlaySolo
                isDailyDrift -> onDailyDrift
                isDriftWorld -> onDriftWorld
                isHighScoreCell -> onHighScore
                else -> ::emptyAction
            }
            // Only PLAY SOLO in phase 0 pulses. A playPulse of 0.65 gives scale 1, and each 0.1
            // above it adds 0.012, so a pulse of 1.0 scales the tile to 1.042.
            val pulseScale = if (isPlaySolo && phase == 0) 1f + (renderState.playPulse.value - 0.65f) * 0.12f else 1f
            // The click handler sits on the fill layer. Remembering it by action keeps the same
            // lambda instance until the chosen callback changes.
            HexFillCell(
                row = placement.cell.row,
                column = placement.cell.column,
                submissionState = SubmissionState.NONE,
                animation = renderState,
                showGoldGlow = isHighScoreCell,
                showPlayGlow = isPlaySolo && phase == 0,
                modifier = Modifier
                    .offset(x = placement.x, y = placement.y)
                    .size(width = layout.hexWidth, height = layout.hexHeight)
                    .graphicsLayer { scaleLayerTile(pulseScale, this) }
                    .clickable(onClick = remember(action) { { invokeAction(action) } })
            )
        }

        DriftWordLiveFooter(
            playerName = playerName,
            flagCode = flagCode,
            boardAnimation = renderState,
            onChangeName = onChangeName,
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // The trail needs at least two steps to form a line. It is placed after fills and footer
        // but before borders and letters, so the letters stay readable over it.
        if (currentRevealSteps.size >= 2 && (currentMode == "SWIPE" || currentMode == "TOUCH")) {
            // One Path instance is kept for the whole composition and handed to the trail drawing
            // on every draw.
            val linePath = remember { Path() }
            // drawTrailPath receives the state holders themselves rather than the values read
            // above. The lambda is keyed only on layout, placements and path, since the holders
            // stay the same objects.
            val pathDrawScope = remember(layout, placementMap, linePath) {
                { drawScope: DrawScope ->
                    drawScope.drawTrailPath(layout, linePath, revealSteps, placementMap, fadeHead, progress, mode)
                }
            }
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = pathDrawScope
            )
        }

        // Border brightness follows the mirror progress, so borders light up slightly after the
        // fill, by fadeFraction.
        cellPlacements.forEach { placement ->
            val (_, mirrorProg, _) = effects[placement.cell.row to placement.cell.column]
                ?: Triple(0f, 0f, false)
            HexBorderCell(
                row = placement.cell.row,
                column = placement.cell.column,
                animation = renderState,
                modifier = Modifier.offset(x = placement.x, y = placement.y)
                    .size(width = layout.hexWidth, height = layout.hexHeight),
                demoBrightness = mirrorProg
            )
        }

        // Menu borders get the same pulse scale as their fills, keeping the PLAY SOLO outline
        // aligned with its pulsing tile.
        menuPlacements.forEach { placement ->
            val isPlaySolo = placement.cell.label == "PLAY\nSOLO"
            val pulseScale = if (isPlaySolo && phase == 0) 1f + (renderState.playPulse.value - 0.65f) * 0.12f else 1f
            HexBorderCell(
                row = placement.cell.row,
                column = placement.cell.column,
                animation = renderState,
                modifier = Modifier.offset(x = placement.x, y = placement.y)
                    .size(width = layout.hexWidth, height = layout.hexHeight)
                    .graphicsLayer { scaleLayerBoard(pulseScale, this) }
            )
        }

        cellPlacements.forEach { placement ->
            val coords = placement.cell.row to placement.cell.column
            val (_, _, highlighted) = effects[coords] ?: Triple(0f, 0f, false)
            HexLetter(
                label = placement.cell.label,
                radius = layout.radius,
                selected = highlighted,
                regenDelay = (placement.cell.row + placement.cell.column) * 30,
                modifier = Modifier.offset(x = placement.x, y = placement.y)
                    .size(width = layout.hexWidth, height = layout.hexHeight)
            )
            // Touch blobs appear only in TOUCH mode. indexOf finds a coordinate's first
            // occurrence, whereas stepMap keeps its last.
            if (currentMode == "TOUCH" && currentRevealSteps.isNotEmpty()) {
                val stepIdx = currentRevealSteps.indexOf(coords)
                if (stepIdx != -1) {
                    val stepProgress = stepIdx.toFloat()
                    val readProg = readProgress(progress)
                    // A blob appears 0.2 steps before its cell's step. Strength is clamped to 1 up
                    // to the step and then drops 0.3 per step, so progress two steps past gives
                    // 0.4 and three steps past gives 0.1, which is hidden.
                    if (readProg >= stepProgress - 0.2f) {
                        val nearProgress = readProg - stepProgress
                        val strength = (1f - nearProgress * 0.3f).coerceIn(0f, 1f)
                        if (strength > 0.1f) {
                            TouchBlob(
                                modifier = Modifier
                                    .offset(x = placement.x, y = placement.y)
                                    .size(width = layout.hexWidth, height = layout.hexHeight),
                                strength = strength
                            )
                        }
                    }
                }
            }
        }

        menuPlacements.forEach { placement ->
            key(placement.cell.row to placement.cell.column) {
                val isHighScoreCell = placement.cell.row == -1 && placement.cell.column == 2
                val isPlaySolo = placement.cell.label == "PLAY\nSOLO"
                val pulseScale = if (isPlaySolo && phase == 0) 1f + (renderState.playPulse.value - 0.65f) * 0.12f else 1f
                Box(
                    modifier = Modifier
                        .offset(x = placement.x, y = placement.y)
                        .size(width = layout.hexWidth, height = layout.hexHeight)
                        .graphicsLayer { scaleLayerHint(pulseScale, this) },
                    contentAlignment = Alignment.TopStart
                ) {
                    val label = placement.cell.label
                    HexLetter(
                        label = if (isHighScoreCell) label.substringAfter("\n") else label,
                        radius = layout.radius,
                        selected = false,
                        topLabel = if (isHighScoreCell) "HIGH" else null,
                        subLabel = if (isHighScoreCell) "SCORE" else null,
                        fontSizeMultiplier = if (isHighScoreCell) 1.2f else 0.66f,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { shrinkMultilineLayer(label, isHighScoreCell, this) }
                    )
                }
            }
        }
    }
}

// A soft touch mark over a cell, as left by a fingertip; strength 1 is the fresh touch.
@Composable
private fun TouchBlob(modifier: Modifier, strength: Float) {
    // Fills a circle with radius 0.45 of the smaller side, fading from the core colour through the
    // glow to transparent. Both alphas scale with strength, so strength 1 gives the core an alpha
    // of 0.55.
    Canvas(modifier = modifier) {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    DriftWordColors.TrailCore.copy(alpha = 0.55f * strength),
                    DriftWordColors.TrailGlow.copy(alpha = 0.25f * strength),
                    Color.Transparent
                ),
                center = center,
                radius = size.minDimension * 0.45f
            ),
            radius = size.minDimension * 0.45f
        )
    }
}

// The demo board's state holders, read where their current value is needed.
private fun readRevealPairs(state: MutableState<List<Pair<Int, Int>>>): List<Pair<Int, Int>> = state.value

/**
 * Returns the current float of the holder; called once in composition and again per cell for the
 * touch blobs.
 */
private fun readProgress(state: MutableFloatState): Float = state.floatValue

private fun readFadeHead(state: MutableFloatState): Float = state.floatValue

private fun readMode(state: MutableState<String>): String = state.value

private fun readMarqueeMode(state: MutableState<Int>): Int = state.value

private fun readMarqueeIndex(state: MutableState<Int>): Int = state.value
