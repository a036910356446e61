/*
 * Animates countdown progress to 1 over 1000 ms at a constant rate; from a start of 0 it reads 0.5
 * at 500 ms.
 */
package com.example.driftword

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun runCountdownProgress(countdownProgress: Animatable<Float, AnimationVector1D>) {
    countdownProgress.animateTo(
        1f,
        animationSpec = tween(
            durationMillis = 1000,
            easing = LinearEasing
        )
    )
}
