/*
 * Converts the hex board between grid coordinates, dp positions and touch pixels.
 * calculateBoardLayout sizes the hexes from the available space, and its BoardLayout feeds the
 * other helpers. calculateCellPlacements, calculateHexVertex and findCellAtPoint share one rule:
 * columns step 1.5 radii to the right, and odd columns sit half a hex lower. findCellAtPoint
 * converts placements to pixels with the same Density as the touch. It tries an exact hexagon hit
 * first and then falls back to the nearest centre.
 */
package com.example.driftword

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.times
import kotlin.math.min

/**
 * Scales the shorter hex dimension into the fallback touch radius; since hexHeight (√3·r) is
 * smaller than hexWidth (2r), this works out to about 1.11 radii.
 */
private const val FORGIVING_HIT_RADIUS_FACTOR = 0.64f
private const val SQRT_3 = 1.7320508f

fun calculateCellPlacements(cells: List<HexCellModel>, layout: BoardLayout): List<CellPlacement> {
    return cells.map { cell ->
        val placementTop = layout.boardTop + layout.hexHeight * cell.row + if (cell.column % 2 != 0) layout.hexHeight / 2f else 0.dp
        val placementLeft = layout.boardLeft + layout.radius * 1.5f * cell.column

        CellPlacement(
            cell = cell,
            x = placementLeft,
            y = placementTop
        )
    }
}

fun calculateHexVertex(row: Int, column: Int, index: Int, layout: BoardLayout, density: Density): Offset {
    with(density) {
        val cellLeft = layout.boardLeft + layout.radius * 1.5f * column
        val cellTop = layout.boardTop + layout.hexHeight * row + if (column % 2 != 0) layout.hexHeight / 2f else 0.dp
        val w = layout.hexWidth.value
        val h = layout.hexHeight.value
        
        // For a flat-topped hex of width 2r and height √3·r, vertices run clockwise on screen from
        // the top edge's left end (0) to the left corner (5); any other index yields the cell's
        // top-left corner.
        val (vX, vY) = when (index) {
            0 -> w * 0.25f to 0f
            1 -> w * 0.75f to 0f
            2 -> w to h * 0.5f
            3 -> w * 0.75f to h
            4 -> w * 0.25f to h
            5 -> 0f to h * 0.5f
            else -> 0f to 0f
        }

        // Offsets are added in dp and converted only once, so the returned Offset is in pixels for
        // the given density.
        val px = (cellLeft + vX.dp).toPx()
        val py = (cellTop + vY.dp).toPx()
        return Offset(px, py)
    }
}

fun calculateBoardLayout(
    maxWidth: Dp,
    maxHeight: Dp,
    isCompact: Boolean = false
): BoardLayout {
    // Compact mode reserves less space above and below the board and uses the whole area instead
    // of 98% of it.
    val topPadding = if (isCompact) 1.0f else 3.2f
    val bottomClearance = if (isCompact) 0.4f else 0.6f 
    val totalHorizontalUnits = 8.0f
    val totalVerticalUnits = 9.526279f + (SQRT_3 * topPadding) + (SQRT_3 * bottomClearance)

    val usableWidth = if (isCompact) maxWidth else maxWidth * 0.98f
    val usableHeight = if (isCompact) maxHeight else maxHeight * 0.98f
    val widthLimitedRadius = usableWidth / totalHorizontalUnits
    val heightLimitedRadius = usableHeight / totalVerticalUnits
    // The radius follows whichever axis is tighter; e.g. a compact 400dp-wide area allows 400/8 =
    // 50dp, which is kept only if the height allows at least that much.
    val radius = min(widthLimitedRadius, heightLimitedRadius)
    
    val hexWidth = radius * 2f
    val hexHeight = radius * SQRT_3
    val boardWidth = radius * totalHorizontalUnits
    val boardHeight = hexHeight * 5.5f
    val contentHeight = radius * totalVerticalUnits
    // The board is centred horizontally; vertically the whole content block, padding included, is
    // centred, and boardTop is then pushed down by the top padding scaled by √3·radius.
    val boardLeft = (maxWidth - boardWidth) / 2f
    val boardTop = (maxHeight - contentHeight) / 2f + (SQRT_3 * topPadding * radius)

    return BoardLayout(
        radius = radius,
        hexWidth = hexWidth,
        hexHeight = hexHeight,
        boardWidth = boardWidth,
        boardHeight = boardHeight,
        boardLeft = boardLeft,
        boardTop = boardTop
    )
}

fun findCellAtPoint(
    touch: Offset,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    density: Density
): CellPlacement? {
    val widthPx = density.run { layout.hexWidth.toPx() }
    val heightPx = density.run { layout.hexHeight.toPx() }

    val rawHit = placements.firstOrNull { placement ->
        val left = density.run { placement.x.toPx() }
        val top = density.run { placement.y.toPx() }
        val touchX = touch.x
        val touchY = touch.y

        // This is a cheap bounding-box rejection before the exact polygon test.
        if (touchX < left || touchX > left + widthPx || touchY < top || touchY > top + heightPx) {
            return@firstOrNull false
        }

        // Where bounding boxes of neighbouring cells overlap, the polygon test decides, and the
        // first matching placement in list order wins.
        val vertices = hexVertices(left, top, widthPx, heightPx)
        pointInPolygon(touch, vertices)
    }
    
    if (rawHit != null) return rawHit

    // FORGIVING TOUCH: If no raw hit, find nearest cell center within a 'hit radius'
    val hitRadiusPx = min(widthPx, heightPx) * FORGIVING_HIT_RADIUS_FACTOR
    val hitRadiusSq = hitRadiusPx * hitRadiusPx
    
    // Cells outside the radius score Float.MAX_VALUE, so minByOrNull can still return one of them
    // when no cell is close enough, which the takeIf check then turns into null; an empty list
    // also yields null.
    return placements.minByOrNull { placement ->
        val left = density.run { placement.x.toPx() }
        val top = density.run { placement.y.toPx() }
        val centerX = left + widthPx * 0.5f
        val centerY = top + heightPx * 0.5f
        val dx = touch.x - centerX
        val dy = touch.y - centerY
        val distSq = dx * dx + dy * dy
        
        // Only consider cells within our allowed forgiving radius
        if (distSq <= hitRadiusSq) distSq else Float.MAX_VALUE
    }?.takeIf { 
        // Even if it's the min, make sure it's still within the forgiveness threshold
        val left = density.run { it.x.toPx() }
        val top = density.run { it.y.toPx() }
        val centerX = left + widthPx * 0.5f
        val centerY = top + heightPx * 0.5f
        val dx = touch.x - centerX
        val dy = touch.y - centerY
        dx * dx + dy * dy <= hitRadiusSq
    }
}



/**
 * Uses even-odd ray casting: each edge that straddles the point's y and crosses that horizontal
 * line to the right of the point flips isInside, and an empty polygon returns false.
 */
private fun pointInPolygon(point: Offset, polygon: List<Offset>): Boolean {
    var isInside = false
    // Starting previous at the last vertex makes the first edge close the polygon.
    var previousIndex = polygon.lastIndex
    for (currentIndex in polygon.indices) {
        val current = polygon[currentIndex]
        val previous = polygon[previousIndex]
        val xPx = point.x
        val yPx = point.y
        val crossesScanline = (current.y > yPx) != (previous.y > yPx)
        if (crossesScanline) {
            val intersectionX = (previous.x - current.x) * (yPx - current.y) / (previous.y - current.y + 1e-6f) + current.x
            if (xPx < intersectionX) {
                isInside = !isInside
            }
        }
        previousIndex = currentIndex
    }
    return isInside
}
