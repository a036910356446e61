/*
 * Draws a tappable hexagonal help badge: a 56dp touch target with no press indication wraps a
 * 44×38dp canvas. The canvas paints a shaded hex face, a diagonal sheen and a layered gold border,
 * then a stroked question mark. The sheen and the border highlight both slide with the sheenDrift
 * value from the passed animation state, and each later draw call paints over the earlier ones.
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

@Composable
fun DriftWordHelpButton(
    onClick: () -> Unit,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier
) {
    // Remembered so the same source survives recomposition; with indication set to null, taps show
    // no press feedback.
    val interaction = remember { MutableInteractionSource() }
    val sheenDrift = animation.sheenDrift
    Box(
        modifier = modifier
            .size(56.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(44.dp, 38.dp)) {
            val w = size.width
            val h = size.height

            val outerPath = flatTopHexPath(0f, 0f, w, h)
            // Scaled from the smaller side, the 38dp height, so it is about 3.5dp; it also sets
            // the shadow line width and the inset.
            val hexStrokePx = size.minDimension * 0.092f
            val hexStrokeHalfPx = hexStrokePx * 0.5f
            val inset = hexStrokePx * 0.5f
            // A stroke is centred on its path, so insetting the border path by half the stroke
            // width pulls the gold band inward.
            val innerPath = flatTopHexPath(0f, 0f, w, h, inset)

            val cx = w * 0.5f
            val cy = h * 0.5f
            val hexBrush = Brush.radialGradient(
                listOf(
                    DriftWordColors.HexFacetLight,
                    DriftWordColors.HexFill,
                    DriftWordColors.HexFillDark,
                    Color.Black.copy(alpha = 0.50f)
                ),
                center = Offset(cx, cy),
                radius = w * 0.70f
            )
            drawPath(outerPath, hexBrush)
            // Read inside the draw block, so both moving gradients are placed from its current
            // value on each draw; with 0.5 the sheen runs from x = -0.1w at the top to 0.9w at the
            // bottom.
            val driftOffset = sheenDrift.value
            // Sheen band sweeping across the hex face
            drawPath(
                path = outerPath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.HexSheen.copy(alpha = 0.04f),
                        DriftWordColors.HexSheen.copy(alpha = 0.12f),
                        DriftWordColors.HexSheen.copy(alpha = 0.04f),
                        Color.Transparent
                    ),
                    start = Offset(x = w * (driftOffset - 0.6f), y = 0f),
                    end = Offset(x = w * (driftOffset + 0.4f), y = h)
                )
            )

            drawPath(
                path = innerPath,
                color = DriftWordColors.GoldBase,
                style = Stroke(
                    width = hexStrokePx,
                    join = StrokeJoin.Miter
                )
            )
            // Same span as the sheen but shifted 0.2w further along, drawn over the solid gold so
            // the base shows wherever this gradient is transparent.
            drawPath(
                path = innerPath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.GoldHot.copy(alpha = 0.30f),
                        DriftWordColors.GoldHot.copy(alpha = 0.60f),
                        DriftWordColors.GoldHot.copy(alpha = 0.30f),
                        Color.Transparent
                    ),
                    start = Offset(x = w * (driftOffset - 0.4f), y = 0f),
                    end = Offset(x = w * (driftOffset + 0.6f), y = h)
                ),
                style = Stroke(
                    width = hexStrokePx,
                    join = StrokeJoin.Miter
                )
            )
            // Half-width darker line laid last along the middle of the border band.
            drawPath(
                path = innerPath,
                color = DriftWordColors.GoldShadow.copy(alpha = 0.30f),
                style = Stroke(
                    width = hexStrokeHalfPx,
                    join = StrokeJoin.Miter
                )
            )

            // Question mark glyph: hook curve plus dot
            val ink = DriftWordColors.Letter
            val glyphStrokePx = 2.dp.toPx()
            val qTop = h * 0.52f
            val qR = this.size.minDimension * 0.16f
            // qR is about 6dp (0.16 × 38dp). The first curve arches from the hook's left end
            // through control points 1.8qR above to its right end, and the second bends back to a
            // tail at qTop + 0.8qR.
            val qPath = Path().apply {
                moveTo(cx - qR, qTop - qR)
                cubicTo(cx - qR, qTop - qR * 1.8f, cx + qR, qTop - qR * 1.8f, cx + qR, qTop - qR)
                cubicTo(cx + qR, qTop + qR * 0.2f, cx, qTop, cx, qTop + qR * 0.8f)
            }
            drawPath(qPath, ink, style = Stroke(width = glyphStrokePx, cap = StrokeCap.Round))
            // The dot centre sits 0.8qR below the tail end, leaving a gap; its radius is 1.8dp.
            drawCircle(ink, radius = glyphStrokePx * 0.9f, center = Offset(cx, qTop + qR * 1.6f))
        }
    }
}
