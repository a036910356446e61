package com.example.driftword

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity

// Animated trail drawn over the currently selected hex cells, and the smooth path
// built through their centres.

@Composable
fun SelectionTrailOverlay(
    selectedPath: List<HexCellModel>,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    submissionState: SubmissionState,
    modifier: Modifier = Modifier
) {
    if (selectedPath.size < 2) return

    val density = LocalDensity.current
    val placementByCoordinates = remember(placements) {
        placements.associateBy { it.cell.row to it.cell.column }
    }
    val infiniteTransition = rememberInfiniteTransition(label = "selection-trail")
    // The range overshoots 0..1, so the glint enters before the start and leaves past the end
    // before it restarts.
    val glintProgress = infiniteTransition.animateFloat(
        initialValue = -0.2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_150, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "trail-glint-shift"
    )
    val buildPulse = infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(680, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "trail-build-pulse"
    )
    // Full opacity only while BUILDING. ACCEPTED fades out over 300 ms and REJECTED over 120 ms,
    // so their colours show only during that fade. NONE hides the trail at once.
    val trailAlpha by animateFloatAsState(
        targetValue = if (submissionState == SubmissionState.BUILDING) 1f else 0f,
        animationSpec = when (submissionState) {
            SubmissionState.ACCEPTED -> tween(durationMillis = 300, easing = FastOutSlowInEasing)
            SubmissionState.REJECTED -> tween(durationMillis = 120, easing = LinearOutSlowInEasing)
            else -> snap()
        },
        label = "trail-alpha"
    )
    val tileWidth = with(density) { layout.hexWidth.toPx() }
    val tileHeight = with(density) { layout.hexHeight.toPx() }

    val centerPoints = remember(selectedPath, placements, layout, density) {
        selectedPath.mapNotNull { cell ->
            placementByCoordinates[cell.row to cell.column]?.let { placement ->
                Offset(
                    x = with(density) { placement.x.toPx() } + (tileWidth * 0.5f),
                    y = with(density) { placement.y.toPx() } + (tileHeight * 0.5f)
                )
            }
        }
    }

    // Cells without a placement are dropped above, so fewer than two points can remain even when
    // the selection has two or more.
    if (centerPoints.size < 2) return

    val path = remember(centerPoints) {
        buildSmoothTrailPath(centerPoints)
    }

    // trailAlpha is read inside the layer block, so alpha changes only update the layer and the
    // strokes fade together.
    Canvas(
        modifier = modifier.graphicsLayer { alpha = trailAlpha }
    ) {
        // Animated values are read in the draw phase, so each frame redraws without recomposing.
        val progress = glintProgress.value
        val pulse = buildPulse.value
        // The shorter tile side sets all widths. On a 60x52 px tile, the glow is 52 * 0.18 = 9.36
        // px at scale 1 and the core is 4.16 px.
        val trailThickness = minOf(tileWidth, tileHeight)
        val startPoint = centerPoints.first()
        val endPoint = centerPoints.last()
        val glowColor = when (submissionState) {
            SubmissionState.ACCEPTED -> DriftWordColors.acceptedTrailGlow
            SubmissionState.REJECTED -> DriftWordColors.rejectedTrailGlow
            else -> DriftWordColors.trailGlow
        }
        val coreColor = when (submissionState) {
            SubmissionState.ACCEPTED -> DriftWordColors.acceptedTrailCore
            SubmissionState.REJECTED -> DriftWordColors.rejectedTrailCore
            else -> DriftWordColors.trailCore
        }
        val glowStrokeScale = when (submissionState) {
            SubmissionState.ACCEPTED -> 1.18f
            SubmissionState.REJECTED -> 0.92f
            // Pulses between 0.92 and 1.08 every 680 ms, reversing direction each time.
            SubmissionState.BUILDING -> pulse
            SubmissionState.NONE -> 1f
        }
        val coreStrokeScale = when (submissionState) {
            SubmissionState.ACCEPTED -> 1.10f
            SubmissionState.REJECTED -> 0.88f
            SubmissionState.BUILDING -> 1.02f
            SubmissionState.NONE -> 1f
        }
        drawPath(
            path = path,
            color = glowColor,
            style = Stroke(
                width = trailThickness * 0.18f * glowStrokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        drawPath(
            path = path,
            color = coreColor,
            style = Stroke(
                width = trailThickness * 0.08f * coreStrokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        // The glint window spans from progress - 0.2 to progress + 0.18 of the straight chord from
        // the first centre to the last, not along the curve. At progress 0.5 the gradient covers
        // 30% to 68% of that chord.
        if (submissionState == SubmissionState.BUILDING || submissionState == SubmissionState.ACCEPTED) {
            val glintStart = Offset(
                x = startPoint.x + ((endPoint.x - startPoint.x) * (progress - 0.2f)),
                y = startPoint.y + ((endPoint.y - startPoint.y) * (progress - 0.2f))
            )
            val glintEnd = Offset(
                x = startPoint.x + ((endPoint.x - startPoint.x) * (progress + 0.18f)),
                y = startPoint.y + ((endPoint.y - startPoint.y) * (progress + 0.18f))
            )
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.trailGlint.copy(
                            alpha = if (submissionState == SubmissionState.ACCEPTED) 0.96f else 0.78f
                        ),
                        DriftWordColors.trailGlintHot.copy(
                            alpha = if (submissionState == SubmissionState.ACCEPTED) 1f else 0.86f
                        ),
                        Color.Transparent
                    ),
                    start = glintStart,
                    end = glintEnd
                ),
                style = Stroke(
                    width = trailThickness * 0.11f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}

private fun buildSmoothTrailPath(points: List<Offset>): Path {
    val path = Path()
    if (points.isEmpty()) {
        return path
    }

    path.moveTo(points.first().x, points.first().y)
    // With two points there is no interior point to bend around, so the path is a straight
    // segment.
    if (points.size == 2) {
        path.lineTo(points.last().x, points.last().y)
        return path
    }

    // Each interior centre is the control of a quadratic running between neighbouring midpoints.
    // The curve only approaches interior centres and passes through the first and last ones
    // exactly.
    for (index in 1 until points.lastIndex) {
        val previous = points[index - 1]
        val current = points[index]
        val next = points[index + 1]
        val controlPoint = Offset(
            x = (previous.x + current.x) * 0.5f,
            y = (previous.y + current.y) * 0.5f
        )
        val nextAnchor = Offset(
            x = (current.x + next.x) * 0.5f,
            y = (current.y + next.y) * 0.5f
        )
        // Joins the first centre to the midpoint where the first curve starts.
        if (index == 1) {
            path.lineTo(controlPoint.x, controlPoint.y)
        }
        path.quadraticTo(
            current.x,
            current.y,
            nextAnchor.x,
            nextAnchor.y
        )
    }
    // Closes the gap from the last midpoint to the final centre.
    path.lineTo(points.last().x, points.last().y)
    return path
}
