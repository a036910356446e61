/*
 * Gives a composable one DriftWordHaptics per current View and cancels its pending pulses when
 * that instance leaves composition or is replaced.
 */
package com.example.driftword

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
internal fun rememberDriftWordHaptics(): DriftWordHaptics {
    val view = LocalView.current
    val haptics = remember(view) { DriftWordHaptics(view) }

    // Keyed on haptics, so a new view also disposes the old instance's queued pulses.
    DisposableEffect(haptics) {
        onDispose {
            haptics.cancelPending()
        }
    }

    return haptics
}
