package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun GoldHexFillCell(
    row: Int,
    column: Int,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier,
) {
    val drawModifier = remember(animation, row, column) {
        Modifier.drawWithCache {
            // On a 100 px cell, the inset is 9.2 px, halved to 4.6 px for the hex path.
            val inset = size.minDimension * 0.092f
            val path = flatTopHexPath(
                x = 0f,
                y = 0f,
                width = size.width,
                height = size.height,
                inset = inset * 0.5f,
            )
            val center = Offset(size.width * 0.5f, size.height * 0.5f)
            val fillBrush = Brush.radialGradient(
                colors = listOf(
                    DriftWordColors.goldHot,
                    DriftWordColors.goldBase,
                    DriftWordColors.goldDeep,
                    DriftWordColors.goldShadow,
                ),
                center = center,
                radius = size.minDimension * 0.9f,
            )
            val shineBrush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.4f),
                    Color.Transparent,
                ),
                center = center + Offset(-size.width * 0.1f, -size.height * 0.1f),
                radius = size.minDimension * 0.4f,
            )
            onDrawWithContent {
                // Reading the animation state here, inside the draw block, re-runs only drawing on
                // each frame. The cached path and brushes are rebuilt only when the size changes.
                val sheen = animation.sheenDrift.value
                clipPath(path, ClipOp.Intersect) {
                    // Offsets are relative to column 2 and row 2, so that cell gets no positional
                    // shift. For column 4, row 2 and sheen 0, the x fraction is 0.45 + 2 × 0.015 =
                    // 0.48.
                    val nx = (column - 2).toFloat()
                    val ny = (row - 2).toFloat()
                    drawPath(path, fillBrush)
                    drawPath(path, shineBrush)
                    // The sheen band moves with the cell position and the shared drift animation.
                    val sheenCenter = Offset(
                        x = size.width * (0.45f + (sheen * 0.24f) + (ny * 0.005f) + (nx * 0.015f)),
                        y = size.height * (0.34f - (sheen * 0.16f) + (nx * -0.005f) + (ny * 0.015f)),
                    )
                    // The gradient spans one cell width and height diagonally, centred on the
                    // moving sheen point.
                    val start = sheenCenter - Offset(size.width * 0.5f, size.height * 0.5f)
                    val end = sheenCenter + Offset(size.width * 0.5f, size.height * 0.5f)
                    drawPath(
                        path,
                        Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.15f),
                                Color.White.copy(alpha = 0.3f),
                                Color.White.copy(alpha = 0.15f),
                                Color.Transparent,
                            ),
                            start = start,
                            end = end,
                        ),
                    )
                }
            }
        }
    }
    // The Canvas body is empty; all drawing comes from the modifier.
    Canvas(modifier.then(drawModifier)) {}
}

@Composable
fun HexBorderCell(
    row: Int,
    column: Int,
    animation: BoardRenderAnimationState,
    hintHighlighted: Boolean = false,
    isHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
    demoBrightness: Float? = null,
) {
    // Every parameter read inside the cache lambda must be a key here. Otherwise a changed flag
    // keeps drawing with the stale modifier.
    val drawModifier = remember(
        row, column, isHighlighted, animation, demoBrightness, hintHighlighted
    ) {
        Modifier
            .drawWithCache {
                val baseColor = Color(0xF5, 0xFF, 0xFA)
                // A fade of 1 gives exactly 1 − 0.84 = 0.16. The floor keeps larger fades from
                // driving the border alpha to zero or below.
                val borderTransparency = (1f - (boardLetterFade(row, column) * 0.84f))
                    .coerceAtLeast(0.16f)
                val strokeWidth = size.minDimension * 0.009f
                // A stroke is centred on its path, so insetting by half its width keeps the outer
                // edge inside the cell.
                val inset = strokeWidth * 0.5f
                val path = flatTopHexPath(
                    x = 0f,
                    y = 0f,
                    width = size.width,
                    height = size.height,
                    inset = inset,
                )
                val center = Offset(size.width * 0.5f, size.height * 0.5f)
                // The first and last stops match at 0.92, so the sweep has no visible seam where
                // 360° wraps to 0°.
                val strokeBrush = Brush.sweepGradient(
                    colors = listOf(
                        baseColor.copy(alpha = 0.92f * borderTransparency),
                        baseColor.copy(alpha = 0.36f * borderTransparency),
                        baseColor.copy(alpha = 0.14f * borderTransparency),
                        baseColor.copy(alpha = 0.38f * borderTransparency),
                        baseColor.copy(alpha = 0.92f * borderTransparency),
                    ),
                    center = center,
                )
                onDrawWithContent {
                    if (hintHighlighted) {
                        val rotation = animation.borderRotationDegrees.value
                        val direction = if (isHighlighted) -1f else 1f
                        val activeBrush = if (isHighlighted) {
                            Brush.sweepGradient(
                                colors = listOf(
                                    baseColor.copy(alpha = 1f),
                                    baseColor.copy(alpha = 0.86f),
                                    baseColor.copy(alpha = 0.52f),
                                    baseColor.copy(alpha = 0.86f),
                                    baseColor.copy(alpha = 1f),
                                ),
                                center = center,
                            )
                        } else {
                            strokeBrush
                        }
                        var start = rotation
                        // Three 120° arcs together cover the full 360° ring. Direction only
                        // changes the order in which the arcs are laid out.
                        repeat(3) {
                            // This strokes an oval arc inside the bounds, not the hex path. It is
                            // inset by half a stroke on each side, so the stroke's outer edge
                            // meets the bounds.
                            drawArc(
                                brush = activeBrush,
                                startAngle = start,
                                sweepAngle = 120f,
                                useCenter = false,
                                topLeft = Offset(inset, inset),
                                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                                alpha = if (isHighlighted) 1f else rotation.selectedHint(row, column),
                            )
                            start += direction * 120f
                        }
                    } else {
                        drawPath(
                            path = path,
                            brush = strokeBrush,
                            style = Stroke(width = strokeWidth),
                        )
                    }
                }
            }
    }
    // Clipping is disabled on this layer so that round stroke caps past the bounds are not cut
    // off.
    Canvas(modifier.graphicsLayer(clip = false).then(drawModifier)) {}
}
