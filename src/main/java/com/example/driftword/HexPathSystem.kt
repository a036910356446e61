/*
 * Traces the edges of a flat-topped hex grid that covers the whole screen plus a margin, and
 * publishes them in pixels as Compose state. initialize works out column and row ranges from the
 * layout and screen size. For each row it then builds an upper and a lower zigzag polyline from
 * corners supplied by calculateVertex. All geometry stays in dp until the final pixel conversion,
 * and getVertex exposes the same corner math to other callers.
 */
package com.example.driftword

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor

object HexPathSystem {
    var paths by mutableStateOf<List<HexPath>>(emptyList())
        private set

    private var initialized = false

    fun initialize(
        layout: BoardLayout,
        screenWidth: Dp,
        screenHeight: Dp,
        density: Density
    ) {
        val r = layout.radius.value
        val h = layout.hexHeight.value
        val stepX = r * 1.5f

        // Column bounds covering the screen, with a margin on both sides
        val startCol = floor((0f - layout.boardLeft.value) / stepX).toInt() - 2
        // For example, boardLeft 40dp and radius 20dp give stepX 30, so startCol is floor(-40/30)
        // - 2 = -4, and a 400dp screen gives endCol ceil(360/30) + 2 = 14.
        val endCol = ceil((screenWidth.value - layout.boardLeft.value) / stepX).toInt() + 2

        // Expanded row bounds to include off-screen clipping area
        val startRow = floor((0f - layout.boardTop.value) / h).toInt() - 3
        val endRow = ceil((screenHeight.value - layout.boardTop.value) / h).toInt() + 3

        val newPaths = mutableListOf<HexPath>()

        // Each row yields two polylines, so the list ends up with 2 × (endRow − startRow + 1)
        // paths.
        for (y in startRow..endRow) {

            // 1. Upper Bound
            val upperPoly = mutableListOf<Offset>()
            var upperRow = y
            for (x in startCol..endCol) {
                val p0 = calculateVertex(upperRow, x, 0, layout, density)
                val p2 = calculateVertex(upperRow, x, 2, layout, density)
                val p1 = calculateVertex(upperRow, x, 1, layout, density)
                // Vertex 0 is added only for the first column; every later column continues from
                // the previous column's vertex 2.
                if (upperPoly.isEmpty()) upperPoly.add(p0)
                upperPoly.add(p1)
                upperPoly.add(p2)
                // floorMod keeps the parity right for negative columns, where x % 2 would give -1.
                if (Math.floorMod(x, 2) != 0) {
                    // Odd columns are shifted down, so the line continues one row lower
                    upperRow++
                }
            }
            newPaths.add(HexPath(upperPoly))

            // 2. Lower Bound
            val lowerPoly = mutableListOf<Offset>()
            var lowerRow = y
            for (x in startCol..endCol) {
                val p2 = calculateVertex(lowerRow, x, 2, layout, density)
                val p3 = calculateVertex(lowerRow, x, 3, layout, density)
                val p4 = calculateVertex(lowerRow, x, 4, layout, density)
                if (lowerPoly.isEmpty()) lowerPoly.add(p4)
                lowerPoly.add(p3)
                lowerPoly.add(p2)
                // Traced from vertex 4 toward vertex 2, this line climbs: after each even column,
                // the next column is read one row higher.
                if (Math.floorMod(x, 2) == 0) {
                    lowerRow--
                }
            }
            newPaths.add(HexPath(lowerPoly))
        }

        // The whole list is replaced in one assignment, so Compose readers never observe a
        // half-built grid.
        paths = newPaths
        initialized = true
        Log.d("DriftWordUI", "HexPathSystem initialized with ${newPaths.size} paths")
    }

    private fun calculateVertex(
        row: Int,
        col: Int,
        v: Int,
        layout: BoardLayout,
        density: Density
    ): Offset {
        val cx = layout.boardLeft.value + col * (layout.radius.value * 1.5f)
        // cx and cy are the top-left of the hexagon's bounding box, and odd columns drop half a
        // hex height; with hexHeight 34, row 0, col 1 sits at boardTop + 17.
        val cy = layout.boardTop.value + row * layout.hexHeight.value + (if (Math.floorMod(col, 2) == 1) layout.hexHeight.value / 2f else 0f)

        val w = layout.hexWidth.value
        val h = layout.hexHeight.value

        // Indices 0–5 run clockwise on screen from the upper-left corner; any other index returns
        // the box's top-left (cx, cy).
        val (dx, dy) = when(v) {
            0 -> Pair(w * 0.25f, 0f)
            1 -> Pair(w * 0.75f, 0f)
            2 -> Pair(w, h * 0.5f)
            3 -> Pair(w * 0.75f, h)
            4 -> Pair(w * 0.25f, h)
            5 -> Pair(0f, h * 0.5f)
            else -> Pair(0f, 0f)
        }

        // Convert the dp position to pixels
        return with(density) {
            Offset((cx + dx).dp.toPx(), (cy + dy).dp.toPx())
        }
    }

    fun getVertex(row: Int, column: Int, index: Int, layout: BoardLayout, density: Density): Offset {
        return calculateVertex(row, column, index, layout, density)
    }
}
