/*
 * Draws a tappable hexagon audio button on a Compose canvas in three layers: a radially shaded
 * surface with a diagonal sheen band, a gold frame stroked three times, and a speaker glyph with
 * two arcs. All geometry is scaled from the canvas width and height, so resizing the canvas
 * rescales every part together. The sheen bands on the surface and on the frame both take their
 * position from the animation's sheen drift value, read while the canvas draws.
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
 * The audio button as a hexagon medallion.
 *
 * Outside — a gold-framed hexagon whose surface and rim carry the same
 * drifting sheen as the tiles.
 * Inside — a speaker glyph with two sound arcs.
 */
@Composable
fun DriftWordAudioButton(
    onClick: () -> Unit,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier
) {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null, a tap shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val sheenDrift = animation.sheenDrift
    // The 56dp box is larger than the 44 by 38dp canvas it centers, so the tap target extends past
    // the drawn hexagon.
    Box(
        modifier = modifier
            .size(56.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(44.dp, 38.dp)) {
            val w = size.width
            val h = size.height
            // Read inside the draw block, so each redraw places both sheen bands at the current
            // drift value.
            val sweep = sheenDrift.value

            // The surface — radially, as on the tiles: the center goes to
            // the facet highlight, the edges fade to dark.
            val outer = flatTopHexPath(0f, 0f, w, h)
            val surfaceCenter = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.5f)
            drawPath(
                path = outer,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.HexFacetLight,
                        DriftWordColors.HexFill,
                        DriftWordColors.HexFillDark,
                        Color.Black.copy(alpha = 0.5f)
                    ),
                    center = surfaceCenter,
                    radius = w * 0.7f
                )
            )
            // The band spans one full width, running diagonally from top to bottom; at sweep 0.5
            // it runs from x = -0.1w to x = 0.9w, so part of it can lie outside the hexagon.
            val flash = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    DriftWordColors.HexSheen.copy(alpha = 0.04f),
                    DriftWordColors.HexSheen.copy(alpha = 0.12f),
                    DriftWordColors.HexSheen.copy(alpha = 0.04f),
                    Color.Transparent
                ),
                start = Offset(w * (sweep - 0.6f), 0f),
                end = Offset(w * (sweep + 0.4f), h)
            )
            // Drawn with the same hexagon path as the surface, so the flash stays inside the
            // outline.
            drawPath(path = outer, brush = flash)

            // The gold frame, inset by half its width so the stroke stays
            // inside the hexagon; the sheen runs along it as a hot-gold
            // gradient, finished with a thin shadow line.
            val strokeWidth = minOf(w, h) * 0.092f
            val halfStrokeWidth = strokeWidth * 0.5f
            val ring = flatTopHexPath(0f, 0f, w, h, inset = halfStrokeWidth)
            // The miter join keeps the frame's corners sharp; each of the three frame passes
            // strokes the same inset ring.
            drawPath(
                path = ring,
                color = DriftWordColors.GoldBase,
                style = Stroke(width = strokeWidth, join = StrokeJoin.Miter)
            )
            // The gold band sits 0.2w to the right of the surface flash; at sweep 0.5 it runs from
            // 0.1w to 1.1w.
            drawPath(
                path = ring,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.GoldHot.copy(alpha = 0.30f),
                        DriftWordColors.GoldHot.copy(alpha = 0.60f),
                        DriftWordColors.GoldHot.copy(alpha = 0.30f),
                        Color.Transparent
                    ),
                    start = Offset(w * (sweep - 0.4f), 0f),
                    end = Offset(w * (sweep + 0.6f), h)
                ),
                style = Stroke(width = strokeWidth, join = StrokeJoin.Miter)
            )
            // Drawn at half width on the same centerline, so it forms a thin dark line along the
            // middle of the gold frame.
            drawPath(
                path = ring,
                color = DriftWordColors.GoldShadow.copy(alpha = 0.30f),
                style = Stroke(width = halfStrokeWidth, join = StrokeJoin.Miter)
            )

            // The speaker glyph, left of center to leave room for the arcs.
            val center = Offset(w * 0.4f, h * 0.5f)
            val letter = DriftWordColors.Letter

            // The speaker body: a box with a flared cone.
            val barrel = Path()
            // Traced with center x at 0.4w, the back box spans x from 0.28w to 0.4w at plus or
            // minus 0.12h, and the cone flares to plus or minus 0.24h at x = 0.52w.
            barrel.moveTo(center.x - w * 0.12f, center.y - h * 0.12f)
            barrel.lineTo(center.x, center.y - h * 0.12f)
            barrel.lineTo(center.x + w * 0.12f, center.y - h * 0.24f)
            barrel.lineTo(center.x + w * 0.12f, center.y + h * 0.24f)
            barrel.lineTo(center.x, center.y + h * 0.12f)
            barrel.lineTo(center.x - w * 0.12f, center.y + h * 0.12f)
            barrel.close()
            drawPath(
                path = barrel,
                color = letter,
                style = Stroke(
                    width = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // Two sound arcs, both scaled by the width.
            val unit = w * 0.12f
            // With unit = 0.12w, the inner arc's ends sit at x = 0.616w, and the outer arc's ends
            // sit at x = 0.7w with its control point at 0.784w.
            val arc = Path()
            arc.moveTo(center.x + unit * 1.8f, center.y - unit * 0.8f)
            arc.quadraticTo(
                center.x + unit * 2.3f, center.y,
                center.x + unit * 1.8f, center.y + unit * 0.8f
            )
            // The moveTo starts a separate subpath, so the two arcs are not joined by a line, yet
            // one drawPath call strokes both.
            arc.moveTo(center.x + unit * 2.5f, center.y - unit * 1.5f)
            arc.quadraticTo(
                center.x + unit * 3.2f, center.y,
                center.x + unit * 2.5f, center.y + unit * 1.5f
            )
            drawPath(
                path = arc,
                color = letter,
                style = Stroke(
                    width = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}
