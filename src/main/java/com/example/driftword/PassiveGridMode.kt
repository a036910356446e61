/*
 * Two modes for the passive grid: one at startup, one during gameplay.
 */
package com.example.driftword

enum class PassiveGridMode {
    STARTUP,
    GAMEPLAY
}
