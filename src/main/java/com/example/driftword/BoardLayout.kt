/*
 * Groups seven Dp sizes and offsets for board geometry; equality compares every field.
 */
package com.example.driftword

import androidx.compose.ui.unit.Dp

data class BoardLayout(
    val radius: Dp,
    val hexWidth: Dp,
    val hexHeight: Dp,
    val boardWidth: Dp,
    val boardHeight: Dp,
    val boardLeft: Dp,
    val boardTop: Dp,
)
