/*
 * Holds a polyline as ordered points that are joined pairwise when drawn.
 */
package com.example.driftword

import androidx.compose.ui.geometry.Offset

data class HexPath(val points: List<Offset>)
