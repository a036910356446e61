/*
 * Animates the reward Y offset from 0 to -56 over 600 ms; a new Animatable per call makes each
 * rise restart at 0.
 */
package com.example.driftword

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

suspend fun runRewardRise(rewardYOffset: MutableFloatState) {
    Animatable(0f).animateTo(
        targetValue = -56f,
        animationSpec = tween(600)
    ) {
        // Mirror every animation frame into the offset state
        rewardYOffset.floatValue = value
    }
}
