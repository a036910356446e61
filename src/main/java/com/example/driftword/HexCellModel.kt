package com.example.driftword

/**
 * One lettered hex on the board: its row and column in the grid and the text it shows.
 */
data class HexCellModel(val row: Int, val column: Int, val label: String)
