/*
 * Bundles eleven Compose State<Float> handles with one suspending trigger; not a data class, so
 * equality is by reference.
 */
package com.example.driftword

import androidx.compose.runtime.State

class BoardRenderAnimationState(
    val selectionPulse: State<Float>,
    val sheenDrift: State<Float>,
    val acceptedFlash: State<Float>,
    val rejectedFlash: State<Float>,
    val metallicDrift: State<Float>,
    val alertPulse: State<Float>,
    val playPulse: State<Float>,
    val hintPulse: State<Float>,
    val countdownFlash: State<Float>,
    val shimmerPosition: State<Float>,
    val borderRotationDegrees: State<Float>,
    val triggerCountdownFlash: suspend () -> Unit,
)
