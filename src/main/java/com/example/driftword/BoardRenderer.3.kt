package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs

private val HintBorder = Color(0xFFF0C9FF)

/**
 * Draws one cell's hex ring on what the edge rules treat as a 5x5 board (rows and cols 0..4), with
 * thicker gold on edges that face the board rim.
 */
@Composable
internal fun HexBorderCell(
    row: Int,
    col: Int,
    highlighted: Boolean,
    state: BoardRenderAnimationState,
    flashAlpha: Float?,
    showHint: Boolean,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn from the empty content lambda, because onDrawWithContent below never calls
    // drawContent.
    Canvas(
        modifier = modifier.drawWithCache {
            // Example: a 100x90 cell gives a ring width of 8.28 and an inset of 4.14.
            val ringWidth = size.minDimension * 0.092f
            // The stroke is centred on the path, so insetting by half the ring width keeps the
            // ring inside the cell.
            val inset = 0.5f * ringWidth
            val hexPath = flatTopHexPath(0f, 0f, size.width, size.height, inset)

            // Edges that lie on the outer rim of the board
            val outerEdges = LinkedHashSet<Int>()
            // The LinkedHashSet drops repeats, so a corner cell that matches several rules still
            // lists each edge once.
            if (row == 0) {
                outerEdges.add(0)
            }
            if (row == 4) {
                outerEdges.add(3)
            }
            if (col == 0) {
                outerEdges.add(4)
                outerEdges.add(5)
            }
            if (col == 4) {
                outerEdges.add(1)
                outerEdges.add(2)
            }
            // Even columns add edges 5 and 1 on row 0, and odd columns add edges 4 and 2 on row 4.
            // Columns 0 and 4 already have those side edges.
            if (col % 2 == 0) {
                if (row == 0) {
                    if (col > 0) {
                        outerEdges.add(5)
                    }
                    if (col < 4) {
                        outerEdges.add(1)
                    }
                }
            } else if (row == 4) {
                if (col > 0) {
                    outerEdges.add(4)
                }
                if (col < 4) {
                    outerEdges.add(2)
                }
            }
            // An inner cell has no rim edges, so it gets no edge path and only the plain ring is
            // drawn.
            val edgePath = if (outerEdges.isNotEmpty()) {
                flatTopHexEdgesPath(0f, 0f, size.width, size.height, inset, outerEdges)
            } else {
                null
            }

            // With a ring width of 10, the core is 12 when highlighted and 7.9 otherwise.
            val coreWidth = ringWidth * (if (highlighted) 1.2f else 0.79f)
            val glintWidth = 0.22f * ringWidth
            val sheenWidth = 0.18f * ringWidth
            val shadowStroke = Stroke(
                width = coreWidth * 1.15f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val baseBrush = if (highlighted) {
                Brush.linearGradient(
                    listOf(
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldWarm,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldWarm,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldBase,
                    ),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                )
            } else {
                Brush.linearGradient(
                    listOf(
                        DriftWordColors.GoldShadow,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldShadow,
                    ),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                )
            }

            // Paths, brushes and the shadow stroke are built once per size by drawWithCache.
            // Animated state is read only here, so a change to it redraws without rebuilding them.
            onDrawWithContent {
                val drift = state.metallicDrift.value
                // The offset from the centre cell (2,2) is in -2..2, giving each cell its own
                // gradient phase.
                val dx = (col - 2).toFloat()
                val dy = (row - 2).toFloat()
                // Cell (4,0) has dx=2 and dy=-2, so phaseX=0.02 and phaseY=-0.06.
                val phaseX = dx * 0.02f + dy * 0.01f
                val phaseY = dy * 0.02f - dx * 0.01f
                val driftShift = 0.24f * drift

                val sheenCenter = Offset(
                    size.width * (phaseX * 0.22f + 0.5f + driftShift),
                    size.height * (0.22f * phaseY + 0.5f - driftShift),
                )
                val sheenStart = sheenCenter - Offset(size.width * 0.8f, size.height * 0.8f)
                val sheenEnd = sheenCenter + Offset(size.width * 0.8f, size.height * 0.8f)

                val glintCenter = Offset(
                    size.width * (phaseX * 0.32f + 0.5f + drift * 0.32f),
                    size.height * (0.32f * phaseY + 0.5f - 0.3f * drift),
                )
                val glintStart = glintCenter - Offset(size.width * 0.42f, size.height * 0.42f)
                val glintEnd = glintCenter + Offset(size.width * 0.42f, size.height * 0.42f)

                // Stroke widths scale with layerWidth relative to the base ring width
                fun drawGoldLayersThrottled(layerPath: Path, layerWidth: Float) {
                    // Rim edges pass 1.42 times the ring width, so every layer but the shadow
                    // comes out 1.42 times wider.
                    val widthScale = layerWidth / ringWidth
                    // The shadow uses the fixed shadowStroke and is not scaled by widthScale.
                    drawPath(
                        layerPath,
                        color = DriftWordColors.GoldShadow.copy(alpha = 0.75f),
                        style = shadowStroke,
                    )
                    drawPath(
                        layerPath,
                        brush = baseBrush,
                        style = Stroke(
                            width = coreWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.6f),
                                DriftWordColors.GoldHot.copy(alpha = 0.75f),
                                Color.Transparent,
                            ),
                            start = sheenStart,
                            end = sheenEnd,
                        ),
                        style = Stroke(
                            width = 0.85f * sheenWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )

                    val shimmer = state.shimmerPosition.value
                    // Values at or below -1.5 turn the shimmer off.
                    if (shimmer > -1.5f) {
                        // A cell's position along the sweep is col*0.15 + row*0.1, from 0 at (0,0)
                        // to 1.0 at (4,4).
                        val distance = abs(shimmer - (col * 0.15f + row * 0.1f))
                        if (distance < 0.15f) {
                            // Strength falls linearly from 1 to 0 across the 0.15 band. Shimmer
                            // 0.5 on cell (1,2) gives distance 0.1 and strength about 0.33.
                            val strength = 1f - distance / 0.15f
                            drawPath(
                                layerPath,
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.25f * strength),
                                        DriftWordColors.GoldHot.copy(alpha = strength * 0.15f),
                                        Color.Transparent,
                                    ),
                                    start = Offset(size.width * -0.2f, size.height * -0.2f),
                                    end = Offset(size.width * 1.2f, size.height * 1.2f),
                                ),
                                style = Stroke(
                                    width = coreWidth * 1.4f * widthScale,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                            )
                        }
                    }

                    // The -0.7 offset with a 1.4-size span centres the wash on the drifting phase
                    // point.
                    val washStart = Offset(
                        size.width * (phaseX * 0.15f + 0.5f + 0.36f * drift - 0.7f),
                        size.height * (phaseY * 0.15f + 0.5f - 0.34f * drift - 0.7f),
                    )
                    val washEnd = washStart + Offset(size.width * 1.4f, size.height * 1.4f)
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                DriftWordColors.GoldHot.copy(alpha = 0.15f),
                                DriftWordColors.GoldBase.copy(alpha = 0.1f),
                                Color.Transparent,
                            ),
                            start = washStart,
                            end = washEnd,
                        ),
                        style = Stroke(
                            width = 1.3f * coreWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.8f),
                                DriftWordColors.GoldHot.copy(alpha = 0.7f),
                                Color.Transparent,
                            ),
                            start = glintStart,
                            end = glintEnd,
                        ),
                        style = Stroke(
                            width = 0.45f * glintWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }

                // The dark under-stroke is drawn first, then the rim edges, then the full ring, so
                // the ring's layers sit on top of the widened edges.
                drawPath(
                    hexPath,
                    color = Color.Black.copy(alpha = 0.2f),
                    style = Stroke(
                        width = ringWidth * 0.9f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
                if (edgePath != null) {
                    drawGoldLayersThrottled(edgePath, ringWidth * 1.42f)
                }
                drawGoldLayersThrottled(hexPath, ringWidth)

                // A null flashAlpha means no flash. Values at or below 0.005 are skipped.
                if (flashAlpha != null && flashAlpha > 0.005f) {
                    drawPath(
                        hexPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = flashAlpha * 0.35f),
                                Color.Transparent,
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(size.width, size.height),
                        ),
                        style = Stroke(
                            width = ringWidth * 1.15f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
                // The hint is drawn last so it stays above the gold and flash layers.
                if (showHint) {
                    drawPath(
                        hexPath,
                        color = HintBorder.copy(alpha = 0.95f),
                        style = Stroke(width = 0.28f * ringWidth),
                    )
                }
            }
        },
    ) {}
}
