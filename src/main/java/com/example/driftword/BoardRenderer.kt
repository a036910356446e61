package com.example.driftword

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Expressive UI: animated glow states for accepting, rejecting, hinting, and pulsing elements.
 */
@Composable
internal fun rememberBoardRenderAnimationState(
    config: BoardAnimationConfig = BoardAnimationConfig.ALL,
): BoardRenderAnimationState {
    // A single transition drives every animateFloat below. With NONE, none are registered on it.
    val transition = rememberInfiniteTransition(label = "board-render-animation")

    // Imperative Animatable for the one-shot countdown flash.
    val countdownFlashAnim = remember { Animatable(0f) }

    // NONE turns every animation off. STARTUP keeps only the two drifts (throttled), playPulse and
    // the shimmer.
    val enableAnim = config != BoardAnimationConfig.NONE
    val simpleMode = config == BoardAnimationConfig.STARTUP

    val selectionPulse = if (enableAnim && !simpleMode) {
        transition.animateFloat(
            initialValue = 0.92f,
            targetValue = 1.10f,
            animationSpec = infiniteRepeatable(
                animation = tween(920, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "selection-pulse",
        )
    } else {
        // Fallbacks are 1 for the pulse scales, a neutral multiplier, and 0 for the drifts,
        // meaning no offset. They are remembered so the same State object survives recomposition.
        remember { mutableStateOf(1f) }
    }

    val rawSheenDrift = if (enableAnim) {
        transition.animateFloat(
            initialValue = -0.22f,
            targetValue = 0.22f,
            animationSpec = infiniteRepeatable(
                animation = tween(2600, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "sheen-drift",
        )
    } else {
        remember { mutableStateOf(0f) }
    }
    // Startup: sample the drift about every 33 ms instead of every frame.
    val sheenDrift = if (simpleMode) {
        // Readers of this state see at most one change per 33 ms, about 30 a second, instead of
        // one per frame. The loop ends when the produceState coroutine leaves composition.
        produceState(rawSheenDrift.value, rawSheenDrift) {
            while (true) {
                value = rawSheenDrift.value
                delay(33)
            }
        }
    } else {
        rawSheenDrift
    }

    // ── Skipped in simple mode ──
    val acceptedFlash = if (enableAnim && !simpleMode) {
        transition.animateFloat(
            initialValue = 0.65f,
            targetValue = 1.30f,
            animationSpec = infiniteRepeatable(
                animation = tween(550, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "accepted-flash",
        )
    } else {
        remember { mutableStateOf(1f) }
    }

    val rejectedFlash = if (enableAnim && !simpleMode) {
        transition.animateFloat(
            initialValue = 0.94f,
            targetValue = 1.04f,
            animationSpec = infiniteRepeatable(
                animation = tween(170, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "rejected-flash",
        )
    } else {
        remember { mutableStateOf(1f) }
    }

    val rawMetallicDrift = if (enableAnim) {
        transition.animateFloat(
            initialValue = -0.20f,
            targetValue = 0.20f,
            animationSpec = infiniteRepeatable(
                animation = tween(3200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "metallic-drift",
        )
    } else {
        remember { mutableStateOf(0f) }
    }
    // Throttle metallic drift the same way.
    val metallicDrift = if (simpleMode) {
        produceState(rawMetallicDrift.value, rawMetallicDrift) {
            while (true) {
                value = rawMetallicDrift.value
                delay(33)
            }
        }
    } else {
        rawMetallicDrift
    }

    val alertPulse = if (enableAnim && !simpleMode) {
        transition.animateFloat(
            initialValue = 0.90f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(
                animation = tween(240, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "alert-pulse",
        )
    } else {
        remember { mutableStateOf(1f) }
    }

    // ── Play action pulse (also runs in simple mode) ──
    val playPulse = if (enableAnim) {
        transition.animateFloat(
            initialValue = 0.65f,
            targetValue = 1.3f,
            animationSpec = infiniteRepeatable(
                animation = tween(480, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "play-pulse",
        )
    } else {
        remember { mutableStateOf(1f) }
    }

    // ── Skipped in simple mode ──
    val hintPulse = if (enableAnim && !simpleMode) {
        transition.animateFloat(
            initialValue = 0.5f,
            targetValue = 1.8f,
            animationSpec = infiniteRepeatable(
                animation = tween(800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "hint-pulse",
        )
    } else {
        remember { mutableStateOf(1f) }
    }

    // Startup shimmer – metallic light band sweep (7s linear cycle).
    // Wall-clock based.
    // The position runs from -1.2 to 2.2.
    val shimmerPosition: MutableFloatState = remember { mutableFloatStateOf(-5f) }
    if (enableAnim && simpleMode) {
        // Runs once per entry into composition. The base time is taken then, so the sweep restarts
        // from -1.2 each time the board re-enters.
        LaunchedEffect(Unit) {
            val base = System.currentTimeMillis()
            val periodMs = 7000L
            while (true) {
                val now = System.currentTimeMillis()
                // Worked example: 3500 ms elapsed gives fraction 0.5, so the position is -1.2 +
                // 0.5 × 3.4 = 0.5. At 0 ms it is -1.2, and just before 7000 ms it approaches 2.2.
                val elapsed = (now - base) % periodMs
                val fraction = elapsed.toFloat() / periodMs // 0→1
                shimmerPosition.floatValue = -1.2f + fraction * 3.4f
                delay(40) // ~25fps
            }
        }
    }

    // Keyed on config and the two drift states because the flash lambda captures enableAnim and
    // simpleMode, and each drift switches to a throttled produceState in startup mode. The other
    // pulses are remembered State objects read at draw time, so they need no key.
    return remember(config, sheenDrift, metallicDrift) {
        BoardRenderAnimationState(
            selectionPulse = selectionPulse,
            sheenDrift = sheenDrift,
            acceptedFlash = acceptedFlash,
            rejectedFlash = rejectedFlash,
            metallicDrift = metallicDrift,
            alertPulse = alertPulse,
            playPulse = playPulse,
            hintPulse = hintPulse,
            countdownFlash = androidx.compose.runtime.derivedStateOf { countdownFlashAnim.value },
            shimmerPosition = shimmerPosition,
            triggerCountdownFlash = {
                if (enableAnim && !simpleMode) {
                    // Flash to full, then fade out
                    countdownFlashAnim.snapTo(1f)
                    // Calling this again while the fade is running cancels that fade, because
                    // Animatable lets only one mutation run at a time. The flash then restarts
                    // from 1.
                    countdownFlashAnim.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
                } else {
                    // In startup and no-animation modes, countdownFlash stays at 0, so no flash is
                    // shown.
                    countdownFlashAnim.snapTo(0f)
                }
            },
        )
    }
}

// Hint highlight colors
private val HintGlow = Color(0xAADB7BFF)
private val HintFill = Color(0x66B557FF)
private val HintBorder = Color(0xFFF0C9FF)

@Immutable
internal data class BoardRenderAnimationState(
    val selectionPulse: State<Float>,
    val sheenDrift: State<Float>,
    val acceptedFlash: State<Float>,
    val rejectedFlash: State<Float>,
    val metallicDrift: State<Float>,
    val alertPulse: State<Float>,
    val playPulse: State<Float>,
    val hintPulse: State<Float>,
    /** Countdown flash: snaps to 1, then fades to 0. */
    val countdownFlash: State<Float>,
    /** Horizontal position of the metallic light band (wall-clock driven, -1.2→2.2). */
    val shimmerPosition: MutableFloatState,
    val triggerCountdownFlash: suspend () -> Unit,
)

@Immutable
private data class CrackSegment(
    val start: Offset,
    val end: Offset,
    val branchEnd: Offset,
    val widthPx: Float,
    val isBranch: Boolean,
)

private data class BoardRenderParams(
    val cellSize: Float,
    val padding: Float,
    val cornerRadius: Float,
    val innerCorner: Float,
    val boardSize: Float,
    val outlineWidth: Float,
    val borderWidth: Float,
    val labelPaint: Paint,
    val focalPaint: Paint,
)

@Composable
private fun ClusterCheckmark(
    cellSize: Float,
    modifier: Modifier = Modifier,
    size: Float = 20f,
    alpha: Float = 0.55f,
) {
    val density = LocalDensity.current
    val sizeDp = with(density) { size.toDp() }
    // Shifts the glyph 2 px up and left.
    val offsetDp = with(density) { (-2f).toDp() }
    // Font size scales with cellSize against a 68 px reference. For example, cellSize 34 with size
    // 20 gives 10 sp. The size never drops below 8 sp.
    Text(
        text = "✓",
        fontSize = (size * (cellSize / 68f)).coerceAtLeast(8f).sp,
        fontWeight = FontWeight.ExtraBold,
        color = Color(0xFF28C840).copy(alpha = alpha),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        modifier = modifier
            .requiredSize(sizeDp)
            .wrapContentSize(Alignment.Center, unbounded = true)
            .offset(
                x = offsetDp,
                y = offsetDp,
            ),
    )
}
