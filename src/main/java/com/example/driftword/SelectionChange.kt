/*
 * Defines five selection-change kinds; their ordinals follow the declaration order.
 */
package com.example.driftword

enum class SelectionChange {
    NONE, STARTED, ADDED, BACKTRACKED, REROUTED
}
