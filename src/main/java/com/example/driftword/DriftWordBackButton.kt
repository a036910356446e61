/*
 * Draws a hexagonal back button on a Compose canvas and calls onClick when tapped. A
 * radial-gradient fill and a diagonal sheen cover the hex, then three strokes build a gold border.
 * A left-pointing chevron is drawn last, on top. The sheen and the border light both follow the
 * same sheenDrift value, so they move together.
 */
package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Takes its drift value from the caller's animation state instead of running its own animation.
 */
@Composable
fun DriftWordBackButton(
    onClick: () -> Unit,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions so that clickable keeps using the same interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = DriftWordColors

    // shared sheen sweep animation
    val sheen = animation.sheenDrift

    // The 56dp box is the tap target. It has no ripple because indication is null, and it centres
    // the smaller 44×38dp drawing.
    Box(
        modifier = modifier
            .size(56.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Layers are painted in order, so each drawPath covers the ones before it.
        Canvas(modifier = Modifier.size(44.dp, 38.dp)) {
            // Sizes are in pixels, and every offset below is a fraction of them.
            val w = size.width
            val h = size.height
            // The fill and the sheen share this uninset path. Its radial fill reaches 0.7w, which
            // is 30.8dp on a 44dp width. That is past the half-diagonal of about 29.1dp, so the
            // black stop falls just outside the corners.
            val hexPath = flatTopHexPath(0f, 0f, w, h)

            // --- hex fill ---
            drawPath(
                path = hexPath,
                brush = Brush.radialGradient(
                    colors = listOf(
                        colors.HexFacetLight,
                        colors.HexFill,
                        colors.HexFillDark,
                        Color.Black.copy(alpha = 0.50f),
                    ),
                    center = Offset(w * 0.5f, h * 0.5f),
                    radius = w * 0.7f,
                ),
            )

            // --- sheen sweep ---
            drawPath(
                path = hexPath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        colors.HexSheen.copy(alpha = 0.04f),
                        colors.HexSheen.copy(alpha = 0.12f),
                        colors.HexSheen.copy(alpha = 0.04f),
                        Color.Transparent,
                    ),
                    start = Offset(w * (sheen.value - 0.6f), 0f),
                    end = Offset(w * (sheen.value + 0.4f), h),
                ),
            )

            // --- gold border ---
            val borderWidth = size.minDimension * 0.092f
            // Passes half the border width, which is how far a centred stroke spreads on each side
            // of its path. Taking 9.2% of the 38dp height gives a band about 3.5dp wide.
            val strokePath = flatTopHexPath(0f, 0f, w, h, borderWidth * 0.5f)
            // Base gold, then the moving highlight, then a half-width shadow on the middle of the
            // same band. The border light's gradient sits 0.2w ahead of the fill sheen. At a drift
            // of 0.5, it runs from 0.1w to 1.1w, while the sheen runs from −0.1w to 0.9w.
            drawPath(
                path = strokePath,
                color = colors.GoldBase,
                style = Stroke(
                    width = borderWidth,
                    join = StrokeJoin.Miter,
                ),
            )

            // --- traveling golden light on border ---
            drawPath(
                path = strokePath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        colors.GoldHot.copy(alpha = 0.30f),
                        colors.GoldHot.copy(alpha = 0.60f),
                        colors.GoldHot.copy(alpha = 0.30f),
                        Color.Transparent,
                    ),
                    start = Offset(w * (sheen.value - 0.4f), 0f),
                    end = Offset(w * (sheen.value + 0.6f), h),
                ),
                style = Stroke(
                    width = borderWidth,
                    join = StrokeJoin.Miter,
                ),
            )

            // --- inner shadow on border ---
            drawPath(
                path = strokePath,
                color = colors.GoldShadow.copy(alpha = 0.30f),
                style = Stroke(
                    width = borderWidth * 0.5f,
                    join = StrokeJoin.Miter,
                ),
            )

            // --- back arrow chevron ---
            val arrowPath = Path().apply {
                // Set slightly left of centre, at about 19.4dp on a 44dp width. At that size the
                // tip lands near x 14.5dp, and the arms end near x 24.2dp.
                val cx = w * 0.44f
                val cy = h * 0.5f
                val arrowWidth = w * 0.22f
                val arrowHeight = h * 0.35f
                // "<" chevron pointing left
                moveTo(cx + arrowWidth / 2f, cy - arrowHeight / 2f)
                // The path is left open, so only two strokes are drawn.
                lineTo(cx - arrowWidth / 2f, cy)
                lineTo(cx + arrowWidth / 2f, cy + arrowHeight / 2f)
            }
            // The width is in dp, so the line keeps the same thickness on different screen
            // densities. Round caps and joins soften the tip and the two open ends.
            drawPath(
                path = arrowPath,
                color = colors.Letter,
                style = Stroke(
                    width = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}
