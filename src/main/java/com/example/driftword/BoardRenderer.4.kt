package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.min

// Outlines the given edges of a flat-top hexagon inset within the box;
// edge i runs from vertex i to vertex (i + 1) % 6.
fun flatTopHexEdgesPath(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    inset: Float,
    edges: Set<Int>,
): Path {
    val left = x + inset
    val top = y + inset
    val right = x + width - inset
    val bottom = y + height - inset
    val flatWidth = right - left
    // Top and bottom vertices sit at the quarter points of the inset width, e.g. left 0 and width
    // 100 give x = 25 and 75.
    val v0 = Offset(left + flatWidth * 0.25f, top)
    val v1 = Offset(left + flatWidth * 0.75f, top)
    val v2 = Offset(right, top + (bottom - top) * 0.5f)
    val v3 = Offset(left + flatWidth * 0.75f, bottom)
    val v4 = Offset(left + flatWidth * 0.25f, bottom)
    val v5 = Offset(left, top + (bottom - top) * 0.5f)
    val vertices = listOf(v0, v1, v2, v3, v4, v5)
    val path = Path()
    // A full ring is drawn as one closed path so every corner gets a join instead of separate end
    // caps.
    if (edges.size == 6) {
        path.moveTo(vertices[0].x, vertices[0].y)
        for (i in 1..5) {
            path.lineTo(vertices[i].x, vertices[i].y)
        }
        path.close()
    } else {
        val drawn = mutableSetOf<Int>()
        for (start in 0..5) {
            if (start !in edges || start in drawn) continue
            // Walk back to the first edge of this run so it is drawn as one stroke.
            var current = start
            while (true) {
                val prev = if (current == 0) 5 else current - 1
                if (!edges.contains(prev)) break
                current = prev
                // Stops the backward walk from looping forever when every edge of the ring is in
                // the set.
                if (current == start) break
            }
            path.moveTo(vertices[current].x, vertices[current].y)
            var edgeCurrent = current
            while (true) {
                val next = (edgeCurrent + 1) % 6
                path.lineTo(vertices[next].x, vertices[next].y)
                // Marking edges drawn keeps later starts inside this run from drawing it again.
                drawn.add(edgeCurrent)
                // Ends the run at the first missing edge, or when it wraps back to its starting
                // vertex.
                if (!edges.contains(next) || next == current) break
                edgeCurrent = next
            }
        }
    }
    return path
}

@Composable
fun ChallengerTrailOverlay(
    selectedPath: List<HexCellModel>,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    modifier: Modifier = Modifier,
) {
    if (selectedPath.size < 2) return
    val density = LocalDensity.current
    val placementByCell = remember(placements) {
        // Keyed by row and column; if two placements share a cell, the later one wins.
        placements.associateBy { it.cell.row to it.cell.column }
    }
    val hexW = with(density) { layout.hexWidth.toPx() }
    val hexH = with(density) { layout.hexHeight.toPx() }
    val centers = remember(selectedPath, placements, density, layout) {
        selectedPath.mapNotNull { cell ->
            val p = placementByCell[cell.row to cell.column] ?: return@mapNotNull null
            Offset(
                with(density) { p.x.toPx() } + hexW * 0.5f,
                with(density) { p.y.toPx() } + hexH * 0.5f,
            )
        }
    }
    // Cells without a placement are dropped, so fewer than two centers may remain.
    if (centers.size < 2) return
    val trailPath = remember(centers) { buildSmoothTrailPath(centers) }

    Canvas(modifier = modifier.fillMaxSize()) {
        drawPath(
            path = trailPath,
            color = DriftWordColors.goldBase.copy(alpha = 0.45f),
            style = Stroke(
                width = min(hexW, hexH) * 0.16f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        // The thin bright core is drawn after the wide translucent stroke so it stays on top.
        drawPath(
            path = trailPath,
            color = DriftWordColors.goldHot.copy(alpha = 0.65f),
            style = Stroke(
                width = min(hexW, hexH) * 0.06f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
