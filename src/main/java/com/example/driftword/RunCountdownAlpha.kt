/*
 * Waits 800 ms, then fades the countdown alpha to 0 over 1200 ms, suspending about two seconds in
 * all.
 */
package com.example.driftword

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun runCountdownAlpha(countdownAlpha: Animatable<Float, AnimationVector1D>) {
    delay(800L)
    countdownAlpha.animateTo(0f, tween(1200))
}
