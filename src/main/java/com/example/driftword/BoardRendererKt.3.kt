@file:JvmName("BoardRendererKt")

package com.example.driftword

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

// Flat-top hexagon filling the given box, shrunk on every side by [inset].
fun flatTopHexPath(x: Float, y: Float, width: Float, height: Float, inset: Float = 0f): Path {
    val left = x + inset
    val top = y + inset
    val right = x + width - inset
    val bottom = y + height - inset
    val hexWidth = right - left
    val path = Path()
    // Shoulders sit a quarter in from each side, so a hexWidth of 40 starting at left 0 puts them
    // at 10 and 30.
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
    // Same six points in the same order as flatTopHexPath with zero inset, so index i matches the
    // path's i-th point.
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
