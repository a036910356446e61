package com.example.driftword

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * One cell in the laid-out hex board.
 */
private data class CellPlacement(
    val cell: BoardCell,
    val x: Dp,
    val y: Dp,
    val row: Int,
)

/**
 * Precomputed grid geometry.
 */
private data class BoardLayout(
    val hexWidth: Dp,
    val hexHeight: Dp,
    val rowSpacing: Dp,
    val columnSpacing: Dp,
    val boardWidth: Dp,
    val boardHeight: Dp,
)

@Composable
fun StartupScreen(startupViewModel: StartupViewModel = viewModel()) {
    val uiState by startupViewModel.uiState.collectAsState()
    val boardSnapshot = uiState.boardSnapshot
    val boardColumns = boardSnapshot?.columns ?: 0
    val boardRows = boardSnapshot?.rows ?: 0
    val boardCells = boardSnapshot?.cells.orEmpty()
    /**
     * A position that appears more than once keeps the last cell, because associateBy overwrites
     * earlier entries. The map is rebuilt only when the dimensions or the cell list change.
     */
    val cellsByPosition = remember(boardColumns, boardRows, boardCells) {
        boardCells.associateBy { it.column to it.row }
    }

    val formedWords = uiState.feedback.formedWords
    val feedbackCells = uiState.feedback.feedbackCells
    val moveHintUsed = uiState.session.moveHintUsed
    val bangHintUsed = uiState.session.bangHintUsed
    val activeHint = uiState.session.activeHint
    val pendingReconfigure = uiState.session.pendingReconfigure
    /**
     * Only the first feedback cell is used. Both coordinates are null when there are no feedback
     * cells.
     */
    val feedbackColumn = remember(feedbackCells) { feedbackCells.firstOrNull()?.column }
    val feedbackRow = remember(feedbackCells) { feedbackCells.firstOrNull()?.row }
    /**
     * Null whenever there is no active hint.
     */
    val moveHintColumn = remember(activeHint) { activeHint?.cell?.column }
    val moveHintRow = remember(activeHint) { activeHint?.cell?.row }
    val hintDirection = uiState.feedback.hintActivationDirection
    val currentSwipeDirection = uiState.feedback.currentSwipeDirection

    val clusterCells = uiState.feedback.selectedClusterCells

    var probeA by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var probeB by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var swipeStartOverlay by remember { mutableStateOf<Offset?>(null) }
    var swipeEndOverlay by remember { mutableStateOf<Offset?>(null) }
    var boardSize by remember { mutableStateOf(IntSize.Zero) }

    /**
     * The cluster counts as locked as soon as any cluster cell is selected.
     */
    val isClusterLocked = clusterCells.isNotEmpty()
    val showcaseScale = 1f
    val boardFrameScale = 0.9f

    val bunchPadding = 0.dp
    val bunchSpacing = 0.dp
    val boxWidth = 215.dp
    val infoGap = 10.dp
    val iconSize = 84.dp
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(ScreenBackgroundStart, ScreenBackgroundEnd)
                )
            )
            .padding(24.dp)
    ) {
        val minLegendWidth = 88.dp
        // With 88dp per legend entry and zero spacing and padding, this is 88 * 8 = 704dp. It is
        // compared against the width left after the 24dp screen padding.
        val collapseThresholdWidth = minLegendWidth * 8 + bunchSpacing * 7 + bunchPadding * 2
        val shouldCollapseLegend = maxWidth < collapseThresholdWidth
        val widthScale = 1f
        val heightScale = 1f
        // With every factor at 1 this is 1.
        val boardScale = minOf(widthScale, heightScale) * showcaseScale

        // No board yet means only the loading text is shown. The return below skips the whole
        // card.
        if (boardSnapshot == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Loading board...",
                    color = PrimaryText,
                    fontFamily = displayFont,
                    fontSize = 28.sp,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Searching for a solvable 12 by 12 puzzle.",
                    color = MutedText,
                    fontFamily = bodyFont,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            return@BoxWithConstraints
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {


            Column(
                modifier = Modifier
                    .fillMaxWidth(0.82f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Both weighted spacers sit above the fixed-height card. They share any height the
                // card leaves, which keeps the card at the bottom of the column.
                Spacer(modifier = Modifier.weight(1f))



                Spacer(modifier = Modifier.weight(1f))

                Card(
                    modifier = Modifier
                        .fillMaxWidth(1f)
                        .height(640.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = PanelFill,
                        contentColor = PrimaryText
                    ),
                    border = BorderStroke(1.dp, PanelStroke),
                    shape = RoundedCornerShape(32.dp)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 28.dp, vertical = 28.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Formed Words",
                                color = SecondaryText,
                                fontFamily = displayFont,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 5.sp
                            )
                            Spacer(modifier = Modifier.width(24.dp))
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(MainAccentColor.copy(alpha = 0.25f))
                            )
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            val gap = infoGap

                            Row(
                                modifier = Modifier.fillMaxSize(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(gap)
                            ) {
                                Column(
                                    modifier = Modifier
                                        .width(boxWidth)
                                        .padding(top = bunchPadding / 2)
                                        .verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    formedWords.forEachIndexed { index, word ->
                                        WordSurface(
                                            word = word,
                                            modifier = Modifier.padding(bottom = if (index == formedWords.lastIndex) 0.dp else bunchSpacing),
                                            isLarge = true,
                                            fontScale = 0.5f
                                        )
                                    }
                                }

                                Column(
                                    modifier = Modifier
                                        .width(minLegendWidth)
                                        .fillMaxWidth()
                                        .padding(horizontal = bunchPadding),
                                    verticalArrangement = Arrangement.spacedBy(bunchSpacing)
                                ) {
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.smiley,
                                                    color = MutedText
                                                )
                                            }
                                        },
                                        description = "Drift in one of six directions to rebuild the board.",
                                        title = "Swipe",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.bang,
                                                    color = UiAccentWarm
                                                )
                                            }
                                        },
                                        description = "Reveals where the current rewrite will resolve.",
                                        title = "Peek Drift",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // This inner ring has a radius of 28% of the canvas,
                                                // about 23.5dp for an 84dp icon. The arcs below have
                                                // no size given, so they span the whole canvas and
                                                // circle outside this ring.
                                                drawCircle(
                                                    color = UiAccentSoft8,
                                                    radius = size.minDimension * 0.28f,
                                                    style = Stroke(width = 4.dp.toPx())
                                                )
                                                // Angles are in degrees, clockwise from the right.
                                                // The three arcs cover -28 to 76, 62 to 180 and 155
                                                // to 250 degrees, so neighbouring arcs overlap.
                                                drawArc(
                                                    color = UiAccentSoft,
                                                    startAngle = -28f,
                                                    sweepAngle = 104f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawArc(
                                                    color = UiAccentGold,
                                                    startAngle = 62f,
                                                    sweepAngle = 118f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawArc(
                                                    color = UiAccentMint,
                                                    startAngle = 155f,
                                                    sweepAngle = 95f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                            }
                                        },
                                        description = "Spend 1 Time to rewrite the full board.",
                                        title = "Full Rewrite",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.clockGear,
                                                    color = UiAccent
                                                )
                                            }
                                        },
                                        description = "Unlocks a click reroll if you exhaust every legal move.",
                                        title = "Time Bank",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // Sweeping 298 degrees from -28 stops at 270, which
                                                // leaves a 62 degree gap at the top right.
                                                drawArc(
                                                    color = UiAccent,
                                                    startAngle = -28f,
                                                    sweepAngle = 298f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 6.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawPath(
                                                    path = DriftIcons.refreshArrow,
                                                    color = UiAccent
                                                )
                                            }
                                        },
                                        description = "Reseeds the cycle with one click reroll for repeatable tuning runs.",
                                        title = "Reroll",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // With no radius given, the circle fills the shorter
                                                // side of the canvas. The translucent fill goes
                                                // first so the solid outline drawn next sits on top
                                                // of it.
                                                drawCircle(
                                                    color = MainAccentColor.copy(alpha = 0.16f)
                                                )
                                                drawCircle(
                                                    color = MainAccentColor,
                                                    style = Stroke(width = 5.dp.toPx())
                                                )
                                                drawPath(
                                                    path = DriftIcons.searchPlus,
                                                    color = MainAccentColor
                                                )
                                            }
                                        },
                                        description = "Zoom into the board while keeping the drawn hex tiles crisp.",
                                        title = "Zoom",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawCircle(
                                                    color = MainAccentColor.copy(alpha = 0.16f)
                                                )
                                                drawCircle(
                                                    color = MainAccentColor,
                                                    style = Stroke(width = 5.dp.toPx())
                                                )
                                                drawPath(
                                                    path = DriftIcons.searchMinus,
                                                    color = MainAccentColor
                                                )
                                            }
                                        },
                                        description = "Step back out again. Zooming in also relaxes the viewport clamp so you can inspect the full battlefield.",
                                        title = "Zoom Out",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        timeCost = 1,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * True only when there are no expected steps; other fields are not checked.
 */
private fun CriticalPathTransform.isEmpty(): Boolean = expectedSteps.isEmpty()

private val displayFont = FontFamily.Serif

private val bodyFont = FontFamily.SansSerif

private fun emptyAction() = Unit

/**
 * Both axes get the same value, so the board keeps its aspect ratio.
 */
private fun scaleLayerBoard(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

private fun invokeAction(action: () -> Unit) {
    action()
}

private fun DrawScope.drawTrailPath(
    boardLayout: BoardLayout,
    trailPath: Path,
    completedTrailPoints: MutableState<List<Pair<Int, Int>>>,
    cellPlacements: Map<Pair<Int, Int>, CellPlacement>,
    trailStartProgress: MutableFloatState,
    trailEndProgress: MutableFloatState,
    activeSwipeMode: MutableState<String>,
) {
    val hexWidthPx = boardLayout.hexWidth.toPx()
    val hexHeightPx = boardLayout.hexHeight.toPx()
    // Keys with no placement are dropped. Both progress values therefore index this filtered list,
    // not completedTrailPoints.
    val trailCenters = completedTrailPoints.value.mapNotNull { key ->
        cellPlacements[key]?.let { placement ->
            Offset(
                x = placement.x.toPx() + hexWidthPx * 0.5f,
                y = placement.y.toPx() + hexHeightPx * 0.5f,
            )
        }
    }

    val startProgress = trailStartProgress.floatValue
    // A negative start progress pins the trail to the first center. The start fraction below is
    // then also forced to 0, so nothing is trimmed from the front.
    val startIndex = if (startProgress >= 0f) {
        startProgress.toInt()
    } else {
        0
    }

    val endProgress = trailEndProgress.floatValue
    // The end index is clamped to the last center, so end progress past the trail draws the full
    // trail. Any negative end progress becomes 0 here.
    val endIndex = endProgress.toInt().coerceIn(0, trailCenters.lastIndex)

    // Returning here is also what keeps the indexing below in range. Only endIndex is clamped, so
    // after this check startIndex never exceeds endIndex or the last center.
    if (startIndex > endIndex) return

    // In "TOUCH" mode the trail always ends exactly on a center, with no partial last segment.
    // With a negative end progress the remainder is negative, which fails the 0.001 test below, so
    // no partial segment is added.
    val endFraction = if (activeSwipeMode.value == "TOUCH") 0f else endProgress % 1f
    val startFraction = if (startProgress >= 0f) startProgress % 1f else 0f

    // Worked example with six centers c0 to c5, start progress 1.25 and end progress 3.5: the list
    // becomes c1 + (c2 - c1) * 0.25, then c2 and c3, then c3 + (c4 - c3) * 0.5. The whole part of
    // each progress picks a center and the fractional part moves along the next segment.
    val visibleTrailCenters = buildList {
        // First point, moved toward the next center by the start fraction
        add(
            if (startIndex < trailCenters.lastIndex && startFraction > 0.001f) {
                val start = trailCenters[startIndex]
                val end = trailCenters[startIndex + 1]
                start + (end - start) * startFraction
            } else {
                // Also used when the start point is the last center, because there is no next
                // center to move toward. A fraction of 0.001 or less counts as none, which avoids
                // a point that nearly duplicates its center.
                trailCenters[startIndex]
            }
        )

        // Pass middle points that are fully drawn
        for (i in (startIndex + 1)..endIndex) {
            add(trailCenters[i])
        }

        // Partial segment toward the next center at the trail's end
        if (endIndex < trailCenters.lastIndex && endFraction > 0.001f) {
            val start = trailCenters[endIndex]
            val end = trailCenters[endIndex + 1]
            add(start + (end - start) * endFraction)
        }
    }

    // At least two points are needed to form a segment. One point happens when start and end land
    // on the same center with no fractions.
    if (visibleTrailCenters.size < 2) return

    // The path object is passed in and refilled on each call, so earlier contents must be cleared
    // first.
    trailPath.reset()
    trailPath.moveTo(visibleTrailCenters.first().x, visibleTrailCenters.first().y)

    // Two points have no interior corner to round, so they get a straight line.
    if (visibleTrailCenters.size == 2) {
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    } else {
        // Each interior point is only a control point. The curve runs from the midpoint of the
        // incoming segment to the midpoint of the outgoing one, so it rounds the corner and never
        // passes through the interior center itself.
        for (i in 1 until visibleTrailCenters.lastIndex) {
            val prev = visibleTrailCenters[i - 1]
            val current = visibleTrailCenters[i]
            val next = visibleTrailCenters[i + 1]

            // Calculate midpoints to smoothly bridge quadratic corners
            val controlX1 = (prev.x + current.x) * 0.5f
            val controlY1 = (prev.y + current.y) * 0.5f
            val controlX2 = (current.x + next.x) * 0.5f
            val controlY2 = (current.y + next.y) * 0.5f

            // Only the first corner needs a straight lead-in from the first point to its midpoint.
            // Later curves already start at the midpoint where the previous curve ended.
            if (i == 1) {
                trailPath.lineTo(controlX1, controlY1)
            }
            trailPath.quadraticTo(current.x, current.y, controlX2, controlY2)
        }
        // The last curve stops at the midpoint of the final segment, so this line finishes the
        // path at the last point.
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    }

    // The wide glow is drawn first, at 8% of the shorter canvas side, and the 3% core is painted
    // on top. Reversing the two calls would hide the core.
    drawPath(
        path = trailPath,
        color = DriftWordColors.AcceptedTrailGlow,
        style = Stroke(
            width = size.minDimension * 0.08f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
    drawPath(
        path = trailPath,
        color = DriftWordColors.AcceptedTrailCore,
        style = Stroke(
            width = size.minDimension * 0.03f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

private fun scaleLayerHint(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

private fun scaleLayerTile(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

/**
 * Only small tiles with a line break are shrunk, to 88% on both axes. In every other case the
 * layer scale is left as it was.
 */
private fun shrinkMultilineLayer(text: String, isLarge: Boolean, layer: GraphicsLayerScope) {
    // Multi-line labels on small tiles are drawn slightly smaller
    if (text.contains('\n') && !isLarge) {
        layer.scaleX = 0.88f
        layer.scaleY = 0.88f
    }
}
