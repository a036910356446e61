/*
 * Draws the hexagonal cells of a word board in Compose: gold-filled cells, outlined cells that can
 * carry an animated hint ring, and letter tiles that fade when their label changes. The fill and
 * border cells build their hexagon path and brushes once per size inside drawWithCache. They read
 * the shared BoardRenderAnimationState values only while drawing, so an animation frame redraws a
 * cell without rebuilding its path. Cell (row 2, column 2) is treated as the centre: the sheen
 * offset, border fade and hint phase are all measured from row and column indices. flatTopHexPath
 * supplies the outline for both cell kinds.
 */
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
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.Path

/**
 * Paints a gold hexagon with a radial body gradient, a fixed highlight and a moving sheen band.
 * Drawing lives entirely in the remembered modifier, so the Canvas body stays empty. The modifier
 * is rebuilt only when the animation object, row or column changes.
 */
@Composable
fun GoldHexFillCell(
    row: Int,
    column: Int,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier,
) {
    val drawModifier = remember(animation, row, column) {
        Modifier.drawWithCache {
            // The hexagon is shrunk by half this inset on every side. For example, a 100 px cell
            // gives an inset of 9.2 and a path 4.6 px inside each edge.
            val inset = size.minDimension * 0.092f
            val path = flatTopHexPath(
                x = 0f,
                y = 0f,
                width = size.width,
                height = size.height,
                inset = inset * 0.5f,
            )
            val center = Offset(size.width * 0.5f, size.height * 0.5f)
            // Runs from the hottest gold at the centre to the shadow colour near 0.9 of the
            // smaller side, so the outer corners get the darkest tone.
            val fillBrush = Brush.radialGradient(
                colors = listOf(
                    DriftWordColors.GoldHot,
                    DriftWordColors.GoldBase,
                    DriftWordColors.GoldDeep,
                    DriftWordColors.GoldShadow,
                ),
                center = center,
                radius = size.minDimension * 0.9f,
            )
            // Static highlight, centred 10% up and left of the middle and fading out within 40% of
            // the smaller side.
            val shineBrush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.4f),
                    Color.Transparent,
                ),
                center = center + Offset(-size.width * 0.1f, -size.height * 0.1f),
                radius = size.minDimension * 0.4f,
            )
            onDrawWithContent {
                // Read here, in the draw phase, so each new sheen value only triggers a redraw and
                // the cached path and brushes are reused.
                val sheen = animation.sheenDrift.value
                clipPath(path, ClipOp.Intersect) {
                    // Offsets from the centre cell. For example, with sheen 0 the centre cell puts
                    // the band at (0.45w, 0.34h), while column 4 (nx = 2) moves it to (0.48w,
                    // 0.33h).
                    val nx = (column - 2).toFloat()
                    val ny = (row - 2).toFloat()
                    drawPath(path, fillBrush)
                    drawPath(path, shineBrush)
                    // The sheen band moves with the cell position and the shared drift animation.
                    val sheenCenter = Offset(
                        x = size.width * (0.45f + (sheen * 0.24f) + (ny * 0.005f) + (nx * 0.015f)),
                        y = size.height * (0.34f - (sheen * 0.16f) + (nx * -0.005f) + (ny * 0.015f)),
                    )
                    // The gradient runs along the cell's diagonal, half a cell either side of
                    // sheenCenter, so the brightest stripe passes through that point. This brush
                    // depends on sheen and is created on every draw.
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
    Canvas(modifier.then(drawModifier)) {}
}

/**
 * Outlines one hex cell with a stroke that dims the farther the cell sits from the centre. When
 * hintHighlighted is set, it draws a three-arc ring on the inscribed oval instead, with
 * isHighlighted switching that ring to full brightness.
 */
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
    val drawModifier = remember(
        row, column, isHighlighted, animation, demoBrightness, hintHighlighted
    ) {
        Modifier
            .drawWithCache {
                val baseColor = Color(0xF5, 0xFF, 0xFA)
                // For example, the centre cell gets opacity 1, while (2, 0) has fade 1 and lands
                // exactly at the floor: 1 − 0.84 = 0.16. Corner (0, 0) has fade ≈ 1.41 and would
                // go negative, so the floor of 0.16 applies there too.
                val borderOpacity = (1f - (borderFade(row, column) * 0.84f))
                    .coerceAtLeast(0.16f)
                // The stroke is 0.9% of the smaller side. Insetting by half of it keeps the
                // stroke's outer edge on the cell bounds.
                val strokeWidth = size.minDimension * 0.009f
                val inset = strokeWidth * 0.5f
                val path = flatTopHexPath(
                    x = 0f,
                    y = 0f,
                    width = size.width,
                    height = size.height,
                    inset = inset,
                )
                val center = Offset(size.width * 0.5f, size.height * 0.5f)
                // The sweep is brightest (0.92) where it starts and ends and dimmest (0.14)
                // halfway round. Every stop is scaled by the distance-based borderOpacity.
                val strokeBrush = Brush.sweepGradient(
                    colors = listOf(
                        baseColor.copy(alpha = 0.92f * borderOpacity),
                        baseColor.copy(alpha = 0.36f * borderOpacity),
                        baseColor.copy(alpha = 0.14f * borderOpacity),
                        baseColor.copy(alpha = 0.38f * borderOpacity),
                        baseColor.copy(alpha = 0.92f * borderOpacity),
                    ),
                    center = center,
                )
                onDrawWithContent {
                    // The hint ring follows the shared rotation value, which is read during
                    // drawing like the sheen in the gold cell.
                    if (hintHighlighted) {
                        val rotation = animation.borderRotationDegrees.value
                        val direction = if (isHighlighted) -1f else 1f
                        // A highlighted hint ignores the distance fade and uses near-opaque stops,
                        // so it stands out even at the board's edge.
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
                        // Three 120° arcs together cover the full 360° of the oval. Their start
                        // follows the rotation value.
                        var start = rotation
                        repeat(3) {
                            // The oval is inset by half the stroke, like the hex path.
                            // Unhighlighted hint arcs take their alpha from hintArcAlpha, which
                            // goes between 0.4 and 1 as the rotation advances.
                            drawArc(
                                brush = activeBrush,
                                startAngle = start,
                                sweepAngle = 120f,
                                useCenter = false,
                                topLeft = Offset(inset, inset),
                                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                                alpha = if (isHighlighted) 1f else rotation.hintArcAlpha(row, column),
                            )
                            start += direction * 120f
                        }
                    } else {
                        // Without a hint, the plain hexagon outline is stroked with the
                        // distance-faded sweep.
                        drawPath(
                            path = path,
                            brush = strokeBrush,
                            style = Stroke(width = strokeWidth),
                        )
                    }
                }
            }
    }
    // clip = false keeps the layer from cutting off drawing that reaches past the cell bounds,
    // such as the round stroke caps.
    Canvas(modifier.graphicsLayer(clip = false).then(drawModifier)) {}
}

// How far a cell's border fades: 0 at the centre cell (row 2, column 2), 1 two cells out, more in
// the corners.
fun borderFade(row: Int, column: Int): Float =
    kotlin.math.hypot((row - 2).toFloat(), (column - 2).toFloat()) / 2f

// Alpha of a hinted cell's arcs at this ring rotation: it swings between 0.4 and 1 once per turn,
// each diagonal a step behind the one before.
private fun Float.hintArcAlpha(row: Int, column: Int): Float =
    0.7f + 0.3f * kotlin.math.cos(Math.toRadians((this - (row + column) * 45f).toDouble())).toFloat()

// Draws one hexagonal letter tile: its main label,
// an optional top and sub label, and a short fade when the label changes.
@Composable
fun HexLetter(
    label: String,
    radius: Dp,
    selected: Boolean,
    regenDelay: Int = 0,
    topLabel: String? = null,
    subLabel: String? = null,
    fontSizeMultiplier: Float = 1f,
    modifier: Modifier = Modifier
) {
    // The letter height is 52% of the tile radius, scaled by the multiplier. For example, a radius
    // of 40 dp at multiplier 1 gives 20.8 dp, which the next line converts to sp for the current
    // density.
    val letterSize = radius * 0.52f * fontSizeMultiplier
    val baseFontSize = with(LocalDensity.current) { letterSize.toSp() }

    // Track displayed and target labels separately
    var displayedLabel by remember { mutableStateOf(label) }
    // targetLabel holds the label most recently requested, while displayedLabel changes only once
    // the old text has faded out.
    var targetLabel by remember { mutableStateOf(label) }
    val alphaAnim = remember { Animatable(1f) }

    // The effect restarts whenever label changes, cancelling any fade still running. On first
    // composition, label already equals targetLabel, so the tile appears without animating.
    LaunchedEffect(label) {
        if (label == targetLabel) return@LaunchedEffect

        // Recorded before the delay, so a later change compares against the label being moved to,
        // not the one still shown.
        targetLabel = label
        
        // Wait for delay if specified
        if (regenDelay > 0) {
            // regenDelay is in milliseconds. Zero or negative values skip the wait, which lets
            // callers stagger tiles.
            delay(regenDelay.toLong())
        }

        // Fade out old label
        alphaAnim.animateTo(0f, tween(60, easing = FastOutSlowInEasing))
        
        // Update to new label
        displayedLabel = label

        // Fade in new label
        alphaAnim.animateTo(1f, tween(75, easing = FastOutSlowInEasing))
    }

    // The fade applies to the whole column. Only the main label waits for the swap, while topLabel
    // and subLabel take new values immediately.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.graphicsLayer { 
                alpha = alphaAnim.value 
            },
            contentAlignment = Alignment.Center
        ) {
            // The negative spacing pulls the small labels tight against the main letter.
            Column(
                verticalArrangement = Arrangement.spacedBy((-1).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The small labels are 35% of the main size, so a 20 sp letter gets 7 sp labels,
                // slightly transparent and with a smaller shadow.
                if (topLabel != null) {
                    Text(
                        text = topLabel,
                        color = (if (selected) DriftWordColors.LetterSelected else DriftWordColors.Letter).copy(alpha = 0.9f),
                        fontSize = (baseFontSize.value * 0.35f).sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.6f),
                                offset = Offset(1f, 1f),
                                blurRadius = 2f
                            )
                        )
                    )
                }
                // Shows displayedLabel rather than label, so the new text appears only after the
                // fade-out finishes.
                Text(
                    text = displayedLabel,
                    color = if (selected) DriftWordColors.LetterSelected else DriftWordColors.Letter,
                    fontSize = baseFontSize,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        shadow = Shadow(
                            color = Color.Black.copy(alpha = 0.6f),
                            offset = Offset(2f, 2f),
                            blurRadius = 3f
                        )
                    )
                )
                if (subLabel != null) {
                    Text(
                        text = subLabel,
                        color = (if (selected) DriftWordColors.LetterSelected else DriftWordColors.Letter).copy(alpha = 0.85f),
                        fontSize = (baseFontSize.value * 0.35f).sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.6f),
                                offset = Offset(1f, 1f),
                                blurRadius = 2f
                            )
                        )
                    )
                }
            }
        }
    }
}

// Flat-top hexagon filling the given box, shrunk on every side by [inset].
fun flatTopHexPath(x: Float, y: Float, width: Float, height: Float, inset: Float = 0f): Path {
    // The inset moves all four box edges inward, so the hexagon stays centred.
    val left = x + inset
    val top = y + inset
    val right = x + width - inset
    val bottom = y + height - inset
    val hexWidth = right - left
    val path = Path()
    // The top and bottom edges run from 25% to 75% of the inset width, and the side points sit at
    // mid height. For example, a 100 × 100 box with inset 5 gives shoulders at 27.5 and 72.5,
    // sides at 5 and 95, and a middle y of 50.
    val leftShoulder = 0.25f * hexWidth + left
    path.moveTo(leftShoulder, top)
    val rightShoulder = hexWidth * 0.75f + left
    path.lineTo(rightShoulder, top)
    val middleY = top + (bottom - top) * 0.5f
    path.lineTo(right, middleY)
    path.lineTo(rightShoulder, bottom)
    path.lineTo(leftShoulder, bottom)
    path.lineTo(left, middleY)
    path.close()
    return path
}

// Corners of a flat-top hexagon in the given box, clockwise from the top-left corner.
fun hexVertices(x: Float, y: Float, width: Float, height: Float): List<Offset> {
    // The corners match flatTopHexPath with no inset. For example, x 10, y 0 and a 40 × 40 box
    // give (20, 0), (40, 0), (50, 20), (40, 40), (20, 40) and (10, 20).
    val leftShoulder = 0.25f * width + x
    val rightShoulder = 0.75f * width + x
    val middleY = 0.5f * height + y
    val bottom = y + height
    return listOf(
        Offset(leftShoulder, y),
        Offset(rightShoulder, y),
        Offset(width + x, middleY),
        Offset(rightShoulder, bottom),
        Offset(leftShoulder, bottom),
        Offset(x, middleY),
    )
}
