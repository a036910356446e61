/*
 * Pairs a HexCellModel with an x, y position in Dp.
 */
package com.example.driftword

import androidx.compose.ui.unit.Dp

data class CellPlacement(
    val cell: HexCellModel,
    val x: Dp,
    val y: Dp
)
