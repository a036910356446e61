/*
 * Renders the hexagonal word board in Compose: one shared set of looping animation values drives
 * per-cell fill and border canvases and two trail overlays over the selected cells.
 * rememberBoardRenderAnimationState builds that set from a single infinite transition, keeping
 * values constant, throttled or fully animated depending on the config. The cell renderers read
 * the values inside draw blocks, after their paths and brushes are cached in drawWithCache.
 * HexBorderCell thickens the edges on the board's rim through flatTopHexEdgesPath, and both trail
 * overlays map selected cells to placement centres and stroke the curve from buildSmoothTrailPath.
 */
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs
import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.foundation.layout.fillMaxSize
import kotlin.math.min
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Expressive UI: animated glow states for accepting, rejecting, hinting, and pulsing elements.
 */
@Composable
internal fun rememberBoardRenderAnimationState(
    config: BoardAnimationConfig = BoardAnimationConfig.ALL,
): BoardRenderAnimationState {
    // Every looping value below shares this one transition's clock. A branch that skips its
    // animation holds a remembered constant State instead, so each field of the returned object is
    // always a State, with 1f as a neutral scale and 0f as no offset or angle.
    val transition = rememberInfiniteTransition(label = "board-render-animation")

    // Imperative Animatable for the one-shot countdown flash.
    val countdownFlashAnim = remember { Animatable(0f) }

    // NONE turns every animation into a constant. STARTUP (simple mode) keeps only the two drifts,
    // the play pulse and the wall-clock shimmer. Any other config runs all of them, except the
    // shimmer, which is driven only in simple mode.
    val enableAnim = config != BoardAnimationConfig.NONE
    val simpleMode = config == BoardAnimationConfig.STARTUP

    // Scale from 0.92 to 1.10 and back, 920 ms each way. The BUILDING overlay in
    // drawHexFillCellContent uses it as the radius factor and glow alpha factor.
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
        remember { mutableStateOf(1f) }
    }

    // Offset from -0.22 to 0.22 and back, 2600 ms each way. It moves the sheen centre and the
    // accepted, building, rejected and gold sweep gradients across each fill cell.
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
        // produceState copies the raw drift into its own State every 33 ms, so readers see about
        // 30 changes a second instead of one per frame. The loop is tied to the composition and
        // restarts if the rawSheenDrift object changes.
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
        // Ranges from 0.65 to 1.30, 550 ms each way. In drawHexFillCellContent it scales the
        // accepted glow radius and alpha, and feeds acceptedFlashPulse = 0.25 * flash + 0.75,
        // which therefore swings between about 0.91 and 1.08.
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

    // A narrow, fast swing from 0.94 to 1.04 every 170 ms. It scales the rejected glow's radius
    // and alpha, so a rejected cell's glow trembles rather than breathes.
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

    // Offset from -0.20 to 0.20 and back, 3200 ms each way. HexBorderCell uses it to slide the
    // border's sheen, glint and wash gradients.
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
        // Uses the same 33 ms sampling as the sheen drift, so in simple mode neither drift forces
        // a redraw on every frame.
        produceState(rawMetallicDrift.value, rawMetallicDrift) {
            while (true) {
                value = rawMetallicDrift.value
                delay(33)
            }
        }
    } else {
        rawMetallicDrift
    }

    // Ranges from 0.90 to 1.08, 240 ms each way, and is constant 1f unless every animation is
    // enabled.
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
        // Ranges from 0.65 to 1.3, 480 ms each way. The play glow rescales it to 0..1, and the
        // gold glow uses it directly as its radius factor.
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
        // The widest swing here, from 0.5 to 1.8 over 800 ms each way. It is constant 1f in simple
        // and NONE modes.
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

    // Hint ring rotation: one full turn every 2.4 s. Skipped in simple mode.
    val borderRotationDegrees = if (enableAnim && !simpleMode) {
        // Linear easing with Restart gives a constant angular speed. The jump from 360 back to 0
        // changes nothing visible, because both values describe the same angle.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "border-rotation",
        )
    } else {
        remember { mutableStateOf(0f) }
    }

    // Startup shimmer – metallic light band sweep (7s linear cycle).
    // Wall-clock based.
    // The position runs from -1.2 to 2.2.
    val shimmerPosition: MutableFloatState = remember { mutableFloatStateOf(-5f) }
    // Only simple mode runs this loop. Otherwise shimmerPosition stays at -5f, below the -1.5
    // threshold both cell renderers test, so no shimmer band is drawn.
    if (enableAnim && simpleMode) {
        LaunchedEffect(Unit) {
            val base = System.currentTimeMillis()
            val periodMs = 7000L
            while (true) {
                val now = System.currentTimeMillis()
                // The position is computed from the clock time since base, not from the number of
                // loop turns. Late or skipped iterations therefore never shift the band's timing.
                // The modulo restarts the sweep every 7000 ms.
                val elapsed = (now - base) % periodMs
                val fraction = elapsed.toFloat() / periodMs // 0→1
                // Example: 3500 ms into a cycle gives fraction 0.5 and position 0.5. Cells with
                // column and row from 0 to 4 sit at column * 0.15 + row * 0.1, from 0 to 1.0, so
                // the band crosses them only while the fraction is between about 0.35 and 0.65,
                // roughly 2 s of each cycle.
                shimmerPosition.floatValue = -1.2f + fraction * 3.4f
                delay(40) // ~25fps
            }
        }
    }

    // Keyed on config and the two drift State objects, so it is rebuilt only when one of those
    // changes. Drawing code reads each field's value at draw time rather than relying on this
    // object being recreated.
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
            borderRotationDegrees = borderRotationDegrees,
            triggerCountdownFlash = {
                if (enableAnim && !simpleMode) {
                    // Flash to full, then fade out
                    countdownFlashAnim.snapTo(1f)
                    // Both calls suspend, so triggerCountdownFlash returns only after the 600 ms
                    // fade ends. Fill cells stop drawing the flash once it drops to 0.01, so the
                    // very end of the fade is not painted.
                    countdownFlashAnim.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
                } else {
                    // In simple and NONE modes a trigger only pins the value at 0, which also
                    // stops any fade already running. No countdown flash is ever visible in those
                    // modes.
                    countdownFlashAnim.snapTo(0f)
                }
            },
        )
    }
}

// Hint highlight colors
private val HintGlow = Color(0xAADB7BFF)
/**
 * HintFill is the middle stop of the hint radial gradient in drawHexFillCellContent, between
 * HintGlow at the centre and transparent at the rim.
 */
private val HintFill = Color(0x66B557FF)
/**
 * Stroked over a hinted border cell at 95% alpha, 0.28 of the ring width.
 */
private val HintBorder = Color(0xFFF0C9FF)

@Immutable
private data class CrackSegment(
    val start: Offset,
    val end: Offset,
    val branchEnd: Offset,
    val widthPx: Float,
    val isBranch: Boolean,
)

/**
 * Groups the board's pixel measurements with two android.graphics.Paint objects for drawing text.
 */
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

/**
 * Draws a green check mark whose font size scales with cellSize, centred in a square of `size`
 * pixels and allowed to overflow that square.
 */
@Composable
private fun ClusterCheckmark(
    cellSize: Float,
    modifier: Modifier = Modifier,
    size: Float = 20f,
    alpha: Float = 0.55f,
) {
    // size is treated as pixels and converted to dp here, so the box stays the same physical pixel
    // size on any screen density.
    val density = LocalDensity.current
    val sizeDp = with(density) { size.toDp() }
    // Shifts the glyph 2 pixels up and left, also converted to dp.
    val offsetDp = with(density) { (-2f).toDp() }
    // Font size is size * cellSize / 68, floored at 8 sp. Example: size 20 with cellSize 68 gives
    // 20 sp, while cellSize 20 gives about 5.9, which becomes 8 sp.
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

// Draws one hex cell clipped to its path: the base fills and outline, the drifting
// sheen, the shimmer band, then the accepted, building, rejected, hint, play, gold
// and countdown overlays for the current animation state.
private fun ContentDrawScope.drawHexFillCellContent(
    state: BoardRenderAnimationState,
    path: Path,
    column: Int,
    row: Int,
    baseFill: Brush,
    midFill: Brush,
    topFill: Brush,
    outerStroke: Brush,
    outlineStroke: Stroke,
    hexThin: Float,
    acceptedFillStrength: Float,
    acceptedSweepStrength: Float,
    submissionState: SubmissionState,
    showHint: Boolean,
    showPlayGlow: Boolean,
    playGlowCenter: Offset,
    showGoldGlow: Boolean,
    showCountdownFlash: Boolean,
    rejectedStrength: State<Float>
) {
    // Both values are read once, before clipping, so every layer in this frame uses the same phase
    // and flash strength.
    val sheenPhase = state.sheenDrift.value
    val acceptedFlashStrength = state.acceptedFlash.value
    // Everything is clipped to the hexagon, so gradients spill nowhere and strokes centred on the
    // path show only their inner half. For the outline, that means only hexThin / 2 is visible.
    clipPath(path) {
        // Offsets from the board centre cell, used to vary the sheen per cell.
        val dx = (column - 2).toFloat()
        val dy = (row - 2).toFloat()

        // Three stacked fills: a radial base, a vertical shadow that darkens towards the bottom,
        // and a highlight fading from the top-left to the centre. Each later layer is
        // semi-transparent and tints the ones beneath it.
        drawPath(path, baseFill)
        drawPath(path, midFill)
        drawPath(path, topFill)

        drawPath(path, outerStroke, style = outlineStroke)

        // Each cell's sheen centre is shifted by its distance from the centre cell, so
        // neighbouring cells catch the sheen at slightly different spots. Example: for the centre
        // cell with sheenPhase 0.22, the centre lands at 0.5028 of the width and 0.3048 of the
        // height.
        val sheenCenter = Offset(
            x = size.width * (dx * 0.015f + dy * 0.005f + 0.45f + 0.24f * sheenPhase),
            y = size.height * (dy * 0.015f - dx * 0.005f + 0.34f - 0.16f * sheenPhase)
        )
        drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    DriftWordColors.HexSheen.copy(alpha = 0.04f),
                    DriftWordColors.HexSheen.copy(alpha = 0.15f),
                    DriftWordColors.HexSheen.copy(alpha = 0.08f),
                    Color.Transparent
                ),
                start = sheenCenter - Offset(size.width * 0.55f, size.height * 0.55f),
                end = sheenCenter + Offset(size.width * 0.55f, size.height * 0.55f)
            )
        )

        val shimmerPosition = state.shimmerPosition.value
        // -1.5 separates the parked -5f value from the live sweep, which never goes below -1.2.
        if (shimmerPosition > -1.5f) {
            // A cell lights when the band is within 0.12 of its diagonal position. Alpha falls
            // linearly from 0.12 at distance 0 to 0 at the edge, so at distance 0.06 it is 0.06.
            val shimmerDistance = abs(shimmerPosition - (column * 0.15f + row * 0.1f))
            if (shimmerDistance < 0.12f) {
                drawPath(
                    path = path,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            DriftWordColors.GoldHot.copy(alpha = (1f - shimmerDistance / 0.12f) * 0.12f),
                            Color.Transparent
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(size.width, size.height)
                    ),
                    style = Stroke(width = hexThin * 0.55f)
                )
            }
        }

        // Skipped when both strengths are practically zero, which avoids building two gradients
        // for every idle cell. Swipe and mirror progress can light a cell without ACCEPTED.
        if (acceptedFillStrength > 0.005f || acceptedSweepStrength > 0.005f) {
            // With the full flash range this is about 0.91 to 1.08. With flash fixed at 1f, in
            // simple and NONE modes, it is exactly 1.
            val acceptedFlashPulse = acceptedFlashStrength * 0.25f + 0.75f
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.AcceptedGlow.copy(
                            alpha = acceptedFlashStrength * 0.45f * acceptedSweepStrength * acceptedFlashPulse
                        ),
                        DriftWordColors.AcceptedFill.copy(
                            alpha = acceptedFillStrength * 0.92f * acceptedFlashPulse
                        ),
                        Color.Transparent
                    ),
                    center = Offset(
                        x = size.width * 0.5f,
                        y = size.height * 0.45f
                    ),
                    radius = size.minDimension * 0.92f * acceptedFlashStrength
                )
            )

            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.AcceptedSweep.copy(
                            alpha = acceptedSweepStrength * 0.85f * acceptedFlashPulse
                        ),
                        DriftWordColors.AcceptedSweepHot.copy(
                            alpha = 0.98f * acceptedSweepStrength * acceptedFlashPulse
                        ),
                        Color.Transparent
                    ),
                    start = Offset(
                        x = size.width * (-0.42f + sheenPhase * 1.2f),
                        y = size.height * (0.18f - sheenPhase * 0.2f)
                    ),
                    end = Offset(
                        x = size.width * (sheenPhase * 1.2f + 1.28f),
                        y = size.height * (0.82f - sheenPhase * 0.2f)
                    )
                )
            )
        }

        // Only BUILDING cells get the selection glow. Its radius breathes with selectionPulse,
        // from 0.82 * 0.92 to 0.82 * 1.10 of the smaller side, while the fill stop keeps a fixed
        // 0.86 alpha.
        if (submissionState == SubmissionState.BUILDING) {
            val builderPulse = state.selectionPulse.value
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.HexSelectedGlow.copy(alpha = builderPulse * 0.34f),
                        DriftWordColors.HexSelectedFill.copy(alpha = 0.86f),
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, size.height * 0.45f),
                    radius = size.minDimension * 0.82f * builderPulse
                )
            )
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.SelectionSweep.copy(alpha = 0.42f),
                        Color.Transparent
                    ),
                    start = Offset(
                        x = size.width * (sheenPhase + -0.30f),
                        y = size.height * (0.16f - sheenPhase * 0.18f)
                    ),
                    end = Offset(
                        x = size.width * (sheenPhase + 1.20f),
                        y = size.height * (0.86f - sheenPhase * 0.18f)
                    )
                )
            )
        }

        // rejectedStrength arrives as a State and is read here, inside the draw, so its 120 ms
        // fade reaches this layer as it runs. The threshold skips cells whose fade has ended.
        if (rejectedStrength.value > 0.005f) {
            val rejectedPulse = state.rejectedFlash.value
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.RejectedGlow.copy(
                            alpha = 0.32f * rejectedPulse * rejectedStrength.value
                        ),
                        DriftWordColors.RejectedFill.copy(
                            alpha = rejectedStrength.value * 0.95f
                        ),
                        Color.Transparent
                    ),
                    center = Offset(
                        x = size.width * 0.5f,
                        y = size.height * 0.45f
                    ),
                    radius = size.minDimension * 0.9f * rejectedPulse
                )
            )
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.RejectedSweep.copy(
                            alpha = rejectedStrength.value * 0.64f
                        ),
                        Color.Transparent
                    ),
                    start = Offset(
                        x = size.width * (0.1f - sheenPhase * 0.25f),
                        y = size.height * 0.02f
                    ),
                    end = Offset(
                        x = size.width * (0.82f - sheenPhase * 0.25f),
                        y = size.height * 1.02f
                    )
                )
            )
        }

        // The hint glow does not pulse: colours and radius are fixed, and it is drawn on top of
        // any accepted, building or rejected layer.
        if (showHint) {
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        HintGlow,
                        HintFill,
                        Color.Transparent
                    ),
                    center = Offset(
                        x = size.width * 0.5f,
                        y = size.height * 0.45f
                    ),
                    radius = size.minDimension * 0.92f
                )
            )
        }

        if (showPlayGlow) {
            // Only the upper part of the play pulse lights the cell.
            val playGlow = ((state.playPulse.value - 0.65f) / 0.65f).coerceIn(0f, 1f)
            // The play pulse's 0.65–1.3 range is rescaled to 0–1. Example: a pulse of 0.975 gives
            // 0.5. With the pulse fixed at 1f it stays near 0.54. This value then blends the blue,
            // sets alphas and widens the radius from 0.85 to 1.2 of the smaller side.
            val playBlue = Color(0xFF00B2FF)
            val blendedBlue = lerp(DriftWordColors.TutankhamunBlue, playBlue, playGlow)
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        playBlue.copy(alpha = playGlow * 0.9f),
                        blendedBlue.copy(alpha = playGlow * 0.45f),
                        Color.Transparent
                    ),
                    center = playGlowCenter,
                    radius = size.minDimension * (0.35f * playGlow + 0.85f)
                )
            )
            // The rim stroke thins to nothing when playGlow reaches 0, so the cell outline fades
            // in step with the glow.
            drawPath(
                path = path,
                color = playBlue.copy(alpha = playGlow * 0.6f),
                style = Stroke(width = hexThin * 0.5f * playGlow)
            )
        }

        // goldPulse is 0.25 * playPulse + 0.75, about 0.91 to 1.08. Both radial layers scale their
        // radius by playPulse directly, and the sweep reuses the accepted sweep's geometry so both
        // slide with sheenPhase the same way.
        if (showGoldGlow) {
            val playPulse = state.playPulse.value
            val goldPulse = 0.25f * playPulse + 0.75f
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.GoldBase.copy(alpha = goldPulse * 0.2f),
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, size.height * 0.45f),
                    radius = size.minDimension * 1.2f * playPulse
                )
            )
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.GoldBase.copy(alpha = playPulse * 0.5f * goldPulse),
                        DriftWordColors.GoldDeep.copy(alpha = 0.98f * goldPulse),
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, size.height * 0.45f),
                    radius = size.minDimension * 0.92f * playPulse
                )
            )
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.GoldWarm.copy(alpha = goldPulse * 0.85f),
                        DriftWordColors.GoldHot.copy(alpha = 0.98f * goldPulse),
                        Color.Transparent
                    ),
                    start = Offset(
                        x = size.width * (-0.42f + sheenPhase * 1.2f),
                        y = size.height * (0.18f - sheenPhase * 0.2f)
                    ),
                    end = Offset(
                        x = size.width * (sheenPhase * 1.2f + 1.28f),
                        y = size.height * (0.82f - sheenPhase * 0.2f)
                    )
                )
            )
        }

        // The flash radius reaches 1.4 of the smaller side at full strength, wider than the cell,
        // so the clip shows a nearly uniform white wash that shrinks and fades as the value falls.
        if (showCountdownFlash) {
            val countdownFlash = state.countdownFlash.value
            if (countdownFlash > 0.01f) {
                drawPath(
                    path = path,
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.White.copy(alpha = countdownFlash * 0.45f),
                            Color.White.copy(alpha = 0.2f * countdownFlash),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.5f, size.height * 0.45f),
                        radius = size.minDimension * 1.4f * countdownFlash
                    )
                )
            }
        }
    }
}


/**
 * One board cell's stone fill with its state overlays (drawHexFillCellContent). Accepted and
 * rejected tints fade in and out with the submission state; swipeProgress and mirrorProgress drive
 * the accepted fill and sweep directly, and the play and gold glows pulse, for the demo board.
 */
@Composable
fun HexFillCell(
    row: Int,
    column: Int,
    submissionState: SubmissionState,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier,
    showHint: Boolean = false,
    swipeProgress: Float = 0f,
    mirrorProgress: Float = 0f,
    showPlayGlow: Boolean = false,
    showGoldGlow: Boolean = false,
) {
    // Fades the accepted tint in over 300 ms when the state becomes ACCEPTED and out again when it
    // changes.
    val acceptedStrength by animateFloatAsState(
        targetValue = if (submissionState == SubmissionState.ACCEPTED) 1f else 0f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "cell-accepted"
    )
    // Kept as a State object instead of a delegate, so drawHexFillCellContent can read its value
    // at draw time.
    val rejectedStrength = animateFloatAsState(
        targetValue = if (submissionState == SubmissionState.REJECTED) 1f else 0f,
        animationSpec = tween(durationMillis = 120, easing = LinearOutSlowInEasing),
        label = "cell-rejected"
    )
    // The Canvas content is empty; all drawing happens in the drawWithCache modifier.
    Canvas(
        modifier = modifier.drawWithCache {
            // The outline width is 9.2% of the smaller side, and all other stroke widths in the
            // cell derive from it.
            val hexThin = size.minDimension * 0.092f
            // The path is inset by half the outline width. It and the brushes below are built in
            // the cache block, which reads no State, so they are rebuilt only when the size
            // changes.
            val path = flatTopHexPath(0f, 0f, size.width, size.height, hexThin * 0.5f)
            // The radial base, the top highlight's end and the play glow all use this point,
            // slightly above the middle. This matches the 0.45 height used by the overlay
            // gradients.
            val center = Offset(size.width * 0.5f, size.height * 0.45f)
            val baseFill = Brush.radialGradient(
                colors = listOf(DriftWordColors.HexFacetLight, DriftWordColors.HexFill, DriftWordColors.HexFillDark),
                center = center,
                radius = size.minDimension * 0.8f
            )
            val midFill = Brush.verticalGradient(
                colors = listOf(Color.Transparent, DriftWordColors.HexFacetShadow.copy(alpha = 0.3f))
            )
            val topFill = Brush.linearGradient(
                colors = listOf(DriftWordColors.HexFacetHot.copy(alpha = 0.12f), Color.Transparent),
                start = Offset.Zero,
                end = center
            )
            val outerStroke = Brush.linearGradient(
                colors = listOf(DriftWordColors.HexFacetLight, DriftWordColors.HexFillDark),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )
            onDrawWithContent {
                // maxOf lets either the submission animation or the external progress light the
                // cell, whichever is stronger. Example: swipeProgress 0.4 with acceptedStrength 0
                // fills at 0.4. The countdown flash is always enabled for fill cells.
                drawHexFillCellContent(
                    state = animation,
                    path = path,
                    column = column,
                    row = row,
                    baseFill = baseFill,
                    midFill = midFill,
                    topFill = topFill,
                    outerStroke = outerStroke,
                    outlineStroke = Stroke(width = hexThin),
                    hexThin = hexThin,
                    acceptedFillStrength = maxOf(acceptedStrength, swipeProgress),
                    acceptedSweepStrength = maxOf(acceptedStrength, mirrorProgress),
                    submissionState = submissionState,
                    showHint = showHint,
                    showPlayGlow = showPlayGlow,
                    playGlowCenter = center,
                    showGoldGlow = showGoldGlow,
                    showCountdownFlash = true,
                    rejectedStrength = rejectedStrength
                )
            }
        }
    ) {}
}

/**
 * Draws a cell's gold hexagon ring with drifting sheen, shimmer, wash and glint, thicker along the
 * board's outer rim, plus optional flash and hint strokes.
 */
@Composable
internal fun HexBorderCell(
    row: Int,
    col: Int,
    highlighted: Boolean,
    state: BoardRenderAnimationState,
    flashAlpha: Float?,
    showHint: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.drawWithCache {
            // The ring width matches the fill cell's outline width, so border and fill hexagons of
            // the same size line up.
            val ringWidth = size.minDimension * 0.092f
            val inset = 0.5f * ringWidth
            val hexPath = flatTopHexPath(0f, 0f, size.width, size.height, inset)

            // Edges that lie on the outer rim of the board
            val outerEdges = LinkedHashSet<Int>()
            // Edge numbers follow flatTopHexEdgesPath: 0 is the top, 1 and 2 are the right-hand
            // sides going down, 3 is the bottom, and 4 and 5 are the left-hand sides going up.
            // These first checks add the sides that face outward for cells in the first or last
            // row or column.
            if (row == 0) {
                outerEdges.add(0)
            }
            if (row == 4) {
                outerEdges.add(3)
            }
            if (col == 0) {
                outerEdges.add(4)
                outerEdges.add(5)
            }
            if (col == 4) {
                outerEdges.add(1)
                outerEdges.add(2)
            }
            // Even columns add their upper diagonal sides in row 0, and odd columns add their
            // lower diagonal sides in row 4. Example: row 0, column 0 ends with {0, 4, 5, 1},
            // which flatTopHexEdgesPath draws as one run.
            if (col % 2 == 0) {
                if (row == 0) {
                    if (col > 0) {
                        outerEdges.add(5)
                    }
                    if (col < 4) {
                        outerEdges.add(1)
                    }
                }
            } else if (row == 4) {
                if (col > 0) {
                    outerEdges.add(4)
                }
                if (col < 4) {
                    outerEdges.add(2)
                }
            }
            // Cells with no rim edges skip the extra thick layer entirely.
            val edgePath = if (outerEdges.isNotEmpty()) {
                flatTopHexEdgesPath(0f, 0f, size.width, size.height, inset, outerEdges)
            } else {
                null
            }

            // A highlighted ring is about 1.5 times as thick as a plain one, 1.2 versus 0.79 of
            // the ring width.
            val coreWidth = ringWidth * (if (highlighted) 1.2f else 0.79f)
            val glintWidth = 0.22f * ringWidth
            val sheenWidth = 0.18f * ringWidth
            // The shadow's width is fixed here and is not multiplied by widthScale, so on the
            // thicker rim layer it is narrower than the gold core.
            val shadowStroke = Stroke(
                width = coreWidth * 1.15f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            // The highlighted brush alternates hot and warm golds over a base, while the plain one
            // runs from shadow up to one hot stop in the middle. Both run diagonally from the
            // bottom-left to the top-right.
            val baseBrush = if (highlighted) {
                Brush.linearGradient(
                    listOf(
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldWarm,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldWarm,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldBase,
                    ),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                )
            } else {
                Brush.linearGradient(
                    listOf(
                        DriftWordColors.GoldShadow,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldShadow,
                    ),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                )
            }

            onDrawWithContent {
                // Read inside the draw, so each drift change redraws the ring without rebuilding
                // the cached path or brushes.
                val drift = state.metallicDrift.value
                val dx = (col - 2).toFloat()
                val dy = (row - 2).toFloat()
                // The phases give each cell its own offset from the centre cell. Example: column
                // 4, row 0 has dx 2 and dy -2, so phaseX is 0.02 and phaseY is -0.06.
                val phaseX = dx * 0.02f + dy * 0.01f
                val phaseY = dy * 0.02f - dx * 0.01f
                val driftShift = 0.24f * drift

                // The sheen moves 0.24 of the cell per unit of drift, up-right as drift grows. Its
                // gradient spans 0.8 of the size on each side of the centre.
                val sheenCenter = Offset(
                    size.width * (phaseX * 0.22f + 0.5f + driftShift),
                    size.height * (0.22f * phaseY + 0.5f - driftShift),
                )
                val sheenStart = sheenCenter - Offset(size.width * 0.8f, size.height * 0.8f)
                val sheenEnd = sheenCenter + Offset(size.width * 0.8f, size.height * 0.8f)

                // The glint moves further per unit of drift than the sheen, and over a span of
                // only 0.42 each side. This makes it a tighter, faster-moving highlight.
                val glintCenter = Offset(
                    size.width * (phaseX * 0.32f + 0.5f + drift * 0.32f),
                    size.height * (0.32f * phaseY + 0.5f - 0.3f * drift),
                )
                val glintStart = glintCenter - Offset(size.width * 0.42f, size.height * 0.42f)
                val glintEnd = glintCenter + Offset(size.width * 0.42f, size.height * 0.42f)

                // Stroke widths scale with layerWidth relative to the base ring width
                fun drawGoldLayers(layerPath: Path, layerWidth: Float) {
                    // The scale is how much thicker this layer is than the base ring. It is 1.42
                    // for the rim path and 1 for the full hexagon, and it multiplies every stroke
                    // below except the shadow.
                    val widthScale = layerWidth / ringWidth
                    drawPath(
                        layerPath,
                        color = DriftWordColors.GoldShadow.copy(alpha = 0.75f),
                        style = shadowStroke,
                    )
                    drawPath(
                        layerPath,
                        brush = baseBrush,
                        style = Stroke(
                            width = coreWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.6f),
                                DriftWordColors.GoldHot.copy(alpha = 0.75f),
                                Color.Transparent,
                            ),
                            start = sheenStart,
                            end = sheenEnd,
                        ),
                        style = Stroke(
                            width = 0.85f * sheenWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )

                    // Uses the same diagonal position formula as the fill cell, but with a wider
                    // 0.15 reach. Strength falls linearly, so at distance 0.075 the white stop has
                    // alpha 0.125.
                    val shimmer = state.shimmerPosition.value
                    if (shimmer > -1.5f) {
                        val distance = abs(shimmer - (col * 0.15f + row * 0.1f))
                        if (distance < 0.15f) {
                            val strength = 1f - distance / 0.15f
                            drawPath(
                                layerPath,
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.25f * strength),
                                        DriftWordColors.GoldHot.copy(alpha = strength * 0.15f),
                                        Color.Transparent,
                                    ),
                                    start = Offset(size.width * -0.2f, size.height * -0.2f),
                                    end = Offset(size.width * 1.2f, size.height * 1.2f),
                                ),
                                style = Stroke(
                                    width = coreWidth * 1.4f * widthScale,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                            )
                        }
                    }

                    // The wash gradient spans 1.4 times the cell diagonally, starting 0.7 before
                    // the drifting point.
                    val washStart = Offset(
                        size.width * (phaseX * 0.15f + 0.5f + 0.36f * drift - 0.7f),
                        size.height * (phaseY * 0.15f + 0.5f - 0.34f * drift - 0.7f),
                    )
                    val washEnd = washStart + Offset(size.width * 1.4f, size.height * 1.4f)
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                DriftWordColors.GoldHot.copy(alpha = 0.15f),
                                DriftWordColors.GoldBase.copy(alpha = 0.1f),
                                Color.Transparent,
                            ),
                            start = washStart,
                            end = washEnd,
                        ),
                        style = Stroke(
                            width = 1.3f * coreWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                    drawPath(
                        layerPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.8f),
                                DriftWordColors.GoldHot.copy(alpha = 0.7f),
                                Color.Transparent,
                            ),
                            start = glintStart,
                            end = glintEnd,
                        ),
                        style = Stroke(
                            width = 0.45f * glintWidth * widthScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }

                // A faint dark ring under the gold acts as a drop shadow. It is always drawn on
                // the full hexagon, even where the rim layer covers it.
                drawPath(
                    hexPath,
                    color = Color.Black.copy(alpha = 0.2f),
                    style = Stroke(
                        width = ringWidth * 0.9f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
                // The thick rim layer is drawn first, so the normal-width ring then lies on top
                // along the shared edges.
                if (edgePath != null) {
                    drawGoldLayers(edgePath, ringWidth * 1.42f)
                }
                drawGoldLayers(hexPath, ringWidth)

                // Skipped when flashAlpha is null or practically zero; the white band runs
                // diagonally across the ring.
                if (flashAlpha != null && flashAlpha > 0.005f) {
                    drawPath(
                        hexPath,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = flashAlpha * 0.35f),
                                Color.Transparent,
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(size.width, size.height),
                        ),
                        style = Stroke(
                            width = ringWidth * 1.15f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
                // The hint stroke is drawn last, so it sits above the gold and any flash.
                if (showHint) {
                    drawPath(
                        hexPath,
                        color = HintBorder.copy(alpha = 0.95f),
                        style = Stroke(width = 0.28f * ringWidth),
                    )
                }
            }
        },
    ) {}
}

// Outlines the given edges of a flat-top hexagon inset within the box;
// edge i runs from vertex i to vertex (i + 1) % 6.
fun flatTopHexEdgesPath(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    inset: Float,
    edges: Set<Int>,
): Path {
    // Works on the inset box. The top and bottom edges span the middle half of the width, and the
    // side vertices sit at half the height.
    val left = x + inset
    val top = y + inset
    val right = x + width - inset
    val bottom = y + height - inset
    val flatWidth = right - left
    val v0 = Offset(left + flatWidth * 0.25f, top)
    val v1 = Offset(left + flatWidth * 0.75f, top)
    val v2 = Offset(right, top + (bottom - top) * 0.5f)
    val v3 = Offset(left + flatWidth * 0.75f, bottom)
    val v4 = Offset(left + flatWidth * 0.25f, bottom)
    val v5 = Offset(left, top + (bottom - top) * 0.5f)
    val vertices = listOf(v0, v1, v2, v3, v4, v5)
    val path = Path()
    // With all six edges the path is one closed outline, so its joins are continuous all the way
    // round.
    if (edges.size == 6) {
        path.moveTo(vertices[0].x, vertices[0].y)
        for (i in 1..5) {
            path.lineTo(vertices[i].x, vertices[i].y)
        }
        path.close()
    } else {
        val drawn = mutableSetOf<Int>()
        // Each uncovered start edge begins a run. Example: for edges {0, 1, 4, 5}, start 0 walks
        // back to 4, then draws v4→v5→v0→v1→v2 as one stroke, and edges 1, 4 and 5 are then
        // skipped as already drawn.
        for (start in 0..5) {
            if (start !in edges || start in drawn) continue
            // Walk back to the first edge of this run so it is drawn as one stroke.
            var current = start
            while (true) {
                val prev = if (current == 0) 5 else current - 1
                if (!edges.contains(prev)) break
                current = prev
                // Stops the backward walk if it returns to start, which only a run wrapping all
                // the way round would do.
                if (current == start) break
            }
            path.moveTo(vertices[current].x, vertices[current].y)
            var edgeCurrent = current
            while (true) {
                val next = (edgeCurrent + 1) % 6
                path.lineTo(vertices[next].x, vertices[next].y)
                drawn.add(edgeCurrent)
                // A run ends when the next edge is not requested, or when it wraps back to the
                // edge where it began.
                if (!edges.contains(next) || next == current) break
                edgeCurrent = next
            }
        }
    }
    return path
}

/**
 * Strokes a two-layer gold line through the centres of the selected cells, with widths scaled to
 * the hex size.
 */
@Composable
fun ChallengerTrailOverlay(
    selectedPath: List<HexCellModel>,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    modifier: Modifier = Modifier,
) {
    if (selectedPath.size < 2) return
    val density = LocalDensity.current
    // Looks placements up by (row, column). If two placements share a cell, associateBy keeps the
    // last one.
    val placementByCell = remember(placements) {
        placements.associateBy { it.cell.row to it.cell.column }
    }
    val hexW = with(density) { layout.hexWidth.toPx() }
    val hexH = with(density) { layout.hexHeight.toPx() }
    // A placement's x and y are the top-left of its hex in dp, so half the hex size in pixels is
    // added to reach the centre. Cells without a placement are dropped.
    val centers = remember(selectedPath, placements, density, layout) {
        selectedPath.mapNotNull { cell ->
            val p = placementByCell[cell.row to cell.column] ?: return@mapNotNull null
            Offset(
                with(density) { p.x.toPx() } + hexW * 0.5f,
                with(density) { p.y.toPx() } + hexH * 0.5f,
            )
        }
    }
    // A selection of two or more cells can still lose points to missing placements, so the count
    // is checked again.
    if (centers.size < 2) return
    val trailPath = remember(centers) { buildSmoothTrailPath(centers) }

    Canvas(modifier = modifier.fillMaxSize()) {
        // A wide, translucent stroke at 0.16 of the smaller hex side, with a thinner, brighter one
        // at 0.06 on top.
        drawPath(
            path = trailPath,
            color = DriftWordColors.GoldBase.copy(alpha = 0.45f),
            style = Stroke(
                width = min(hexW, hexH) * 0.16f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        drawPath(
            path = trailPath,
            color = DriftWordColors.GoldHot.copy(alpha = 0.65f),
            style = Stroke(
                width = min(hexW, hexH) * 0.06f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

// Animated trail drawn over the currently selected hex cells, and the smooth path
// built through their centres.

@Composable
fun SelectionTrailOverlay(
    selectedPath: List<HexCellModel>,
    placements: List<CellPlacement>,
    layout: BoardLayout,
    submissionState: SubmissionState,
    modifier: Modifier = Modifier
) {
    // A single selected cell has no trail.
    if (selectedPath.size < 2) return

    val density = LocalDensity.current
    val placementByCoordinates = remember(placements) {
        placements.associateBy { it.cell.row to it.cell.column }
    }
    val infiniteTransition = rememberInfiniteTransition(label = "selection-trail")
    // Sweeps from -0.2 to 1.2 every 1150 ms and restarts, so the glint starts and ends off the
    // trail.
    val glintProgress = infiniteTransition.animateFloat(
        initialValue = -0.2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_150, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "trail-glint-shift"
    )
    // Ranges from 0.92 to 1.08, 680 ms each way, and scales the glow stroke only while BUILDING.
    val buildPulse = infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(680, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "trail-build-pulse"
    )
    // The trail is opaque only while BUILDING. Leaving that state picks the fade by the new state:
    // 300 ms when ACCEPTED, 120 ms when REJECTED, and an instant cut for NONE. The accepted and
    // rejected colours below are therefore seen only while the trail fades out.
    val trailAlpha by animateFloatAsState(
        targetValue = if (submissionState == SubmissionState.BUILDING) 1f else 0f,
        animationSpec = when (submissionState) {
            SubmissionState.ACCEPTED -> tween(durationMillis = 300, easing = FastOutSlowInEasing)
            SubmissionState.REJECTED -> tween(durationMillis = 120, easing = LinearOutSlowInEasing)
            else -> snap()
        },
        label = "trail-alpha"
    )
    val tileWidth = with(density) { layout.hexWidth.toPx() }
    val tileHeight = with(density) { layout.hexHeight.toPx() }

    // The centre is the placement's top-left plus half the tile. Cells without a placement are
    // skipped.
    val centerPoints = remember(selectedPath, placements, layout, density) {
        selectedPath.mapNotNull { cell ->
            placementByCoordinates[cell.row to cell.column]?.let { placement ->
                Offset(
                    x = with(density) { placement.x.toPx() } + (tileWidth * 0.5f),
                    y = with(density) { placement.y.toPx() } + (tileHeight * 0.5f)
                )
            }
        }
    }

    if (centerPoints.size < 2) return

    val path = remember(centerPoints) {
        buildSmoothTrailPath(centerPoints)
    }

    // The alpha is applied to the whole layer, so the glow, core and glint all fade together.
    Canvas(
        modifier = modifier.graphicsLayer { alpha = trailAlpha }
    ) {
        val progress = glintProgress.value
        val pulse = buildPulse.value
        val trailThickness = minOf(tileWidth, tileHeight)
        val startPoint = centerPoints.first()
        val endPoint = centerPoints.last()
        // The colour and width are chosen from the current state. ACCEPTED draws a thicker trail
        // and REJECTED a thinner one.
        val glowColor = when (submissionState) {
            SubmissionState.ACCEPTED -> DriftWordColors.AcceptedTrailGlow
            SubmissionState.REJECTED -> DriftWordColors.RejectedTrailGlow
            else -> DriftWordColors.TrailGlow
        }
        val coreColor = when (submissionState) {
            SubmissionState.ACCEPTED -> DriftWordColors.AcceptedTrailCore
            SubmissionState.REJECTED -> DriftWordColors.RejectedTrailCore
            else -> DriftWordColors.TrailCore
        }
        // These whens have no else branch, so these four cases must cover every SubmissionState.
        val glowStrokeScale = when (submissionState) {
            SubmissionState.ACCEPTED -> 1.18f
            SubmissionState.REJECTED -> 0.92f
            SubmissionState.BUILDING -> pulse
            SubmissionState.NONE -> 1f
        }
        val coreStrokeScale = when (submissionState) {
            SubmissionState.ACCEPTED -> 1.10f
            SubmissionState.REJECTED -> 0.88f
            SubmissionState.BUILDING -> 1.02f
            SubmissionState.NONE -> 1f
        }
        drawPath(
            path = path,
            color = glowColor,
            style = Stroke(
                width = trailThickness * 0.18f * glowStrokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        drawPath(
            path = path,
            color = coreColor,
            style = Stroke(
                width = trailThickness * 0.08f * coreStrokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        // The glint is drawn only while building or accepted.
        if (submissionState == SubmissionState.BUILDING || submissionState == SubmissionState.ACCEPTED) {
            // The glint band runs along the straight line from the first to the last centre, from
            // progress - 0.2 to progress + 0.18 of that line. At progress 0.5 it lies between 30%
            // and 68%, and its transparent end stops hide the path outside the band.
            val glintStart = Offset(
                x = startPoint.x + ((endPoint.x - startPoint.x) * (progress - 0.2f)),
                y = startPoint.y + ((endPoint.y - startPoint.y) * (progress - 0.2f))
            )
            val glintEnd = Offset(
                x = startPoint.x + ((endPoint.x - startPoint.x) * (progress + 0.18f)),
                y = startPoint.y + ((endPoint.y - startPoint.y) * (progress + 0.18f))
            )
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.TrailGlint.copy(
                            alpha = if (submissionState == SubmissionState.ACCEPTED) 0.96f else 0.78f
                        ),
                        DriftWordColors.TrailGlintHot.copy(
                            alpha = if (submissionState == SubmissionState.ACCEPTED) 1f else 0.86f
                        ),
                        Color.Transparent
                    ),
                    start = glintStart,
                    end = glintEnd
                ),
                style = Stroke(
                    width = trailThickness * 0.11f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}

/**
 * Joins cell centres with a rounded line. The interior points act as curve control points, so the
 * line bends near them rather than passing through them.
 */
private fun buildSmoothTrailPath(points: List<Offset>): Path {
    val path = Path()
    if (points.isEmpty()) {
        return path
    }

    path.moveTo(points.first().x, points.first().y)
    // Zero points give an empty path and one point only a moveTo. Two points give a straight
    // segment.
    if (points.size == 2) {
        path.lineTo(points.last().x, points.last().y)
        return path
    }

    // Each interior point controls a quadratic curve between the midpoints of its two neighbouring
    // segments. Consecutive curves meet at midpoints, so direction changes stay smooth.
    for (index in 1 until points.lastIndex) {
        val previous = points[index - 1]
        val current = points[index]
        val next = points[index + 1]
        val previousMidpoint = Offset(
            x = (previous.x + current.x) * 0.5f,
            y = (previous.y + current.y) * 0.5f
        )
        val nextAnchor = Offset(
            x = (current.x + next.x) * 0.5f,
            y = (current.y + next.y) * 0.5f
        )
        // The first curve starts at the first midpoint, so a straight piece from the first point
        // is added before it.
        if (index == 1) {
            path.lineTo(previousMidpoint.x, previousMidpoint.y)
        }
        // Example: for points (0,0), (10,0), (10,10), the path lines to (5,0), curves with control
        // (10,0) to (10,5), and then lines to (10,10).
        path.quadraticTo(
            current.x,
            current.y,
            nextAnchor.x,
            nextAnchor.y
        )
    }
    // The last curve ends at the final midpoint, so a straight piece finishes at the last point.
    path.lineTo(points.last().x, points.last().y)
    return path
}
