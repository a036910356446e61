/*
 * Value type naming a board cell by row and column, compared structurally.
 */
package com.example.driftword

data class BoardCell(val row: Int, val col: Int)
