/*
 * Holds a path as a list of integer pairs, kept in order.
 */
package com.example.driftword

data class StrictPath(val cells: List<Pair<Int, Int>>)
