/*
 * Plain holder for nodes, adjacency lists and edges; equality is by reference.
 */
package com.example.driftword

import androidx.compose.ui.geometry.Offset
import kotlin.Pair

class LatticeGraph(
    val nodes: List<Offset>,
    val adj: List<List<Int>>,
    val edges: List<Pair<Int, Int>>
)
