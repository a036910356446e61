package com.example.driftword

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs

private val HintGlow = Color(0xAADB7BFF)

private val HintFill = Color(0x66B557FF)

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
    // Phase and flash are read once, so every layer in this frame uses the same values.
    val sheenPhase = state.sheenDrift.value
    val acceptedFlashStrength = state.acceptedFlash.value
    // Every layer below is clipped to the hex. Gradients whose radius reaches 1.2 or 1.4 times the
    // cell size, or whose sweep starts left of the cell, therefore stay out of neighbouring cells.
    clipPath(path) {
        // Offsets from the board centre cell, used to vary the sheen per cell.
        val dx = (column - 2).toFloat()
        val dy = (row - 2).toFloat()

        // Layers stack in call order: the three fills, the outline, the sheen, then the state
        // overlays. Each overlay shows on top of the ones drawn before it.
        drawPath(path, baseFill)
        drawPath(path, midFill)
        drawPath(path, topFill)

        // The stroke is centred on the path edge and then clipped, so only its inner half shows.
        // Drawing it after the fills keeps it from being painted over.
        drawPath(path, outerStroke, style = outlineStroke)

        // The per-cell offsets shift the sheen by 1.5% of the width per column, so neighbouring
        // cells do not show the same highlight. For the centre cell at phase 0 the centre is
        // (0.45w, 0.34h). At phase 1 it moves to (0.69w, 0.18h).
        val sheenCenter = Offset(
            x = size.width * (dx * 0.015f + dy * 0.005f + 0.45f + 0.24f * sheenPhase),
            y = size.height * (dy * 0.015f - dx * 0.005f + 0.34f - 0.16f * sheenPhase)
        )
        drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    DriftWordColors.hexSheen.copy(alpha = 0.04f),
                    DriftWordColors.hexSheen.copy(alpha = 0.15f),
                    DriftWordColors.hexSheen.copy(alpha = 0.08f),
                    Color.Transparent
                ),
                start = sheenCenter - Offset(size.width * 0.55f, size.height * 0.55f),
                end = sheenCenter + Offset(size.width * 0.55f, size.height * 0.55f)
            )
        )

        val shimmerPosition = state.shimmerPosition.value
        // A position of -1.5 or lower means no shimmer, so the per-cell distance test is skipped.
        if (shimmerPosition > -1.5f) {
            // Each cell has a diagonal key of column * 0.15 + row * 0.1, and only cells within
            // 0.12 of the shimmer position get the band. For column 3, row 2 the key is 0.65. At
            // position 0.70 the distance is 0.05, so the alpha is (1 - 0.05 / 0.12) * 0.12, about
            // 0.07.
            val shimmerDistance = abs(shimmerPosition - (column * 0.15f + row * 0.1f))
            if (shimmerDistance < 0.12f) {
                drawPath(
                    path = path,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            DriftWordColors.goldHot.copy(alpha = (1f - shimmerDistance / 0.12f) * 0.12f),
                            Color.Transparent
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(size.width, size.height)
                    ),
                    style = Stroke(width = hexThin * 0.55f)
                )
            }
        }

        // When both strengths are at or below 0.005 the two accepted layers would be
        // near-invisible, so they are skipped.
        if (acceptedFillStrength > 0.005f || acceptedSweepStrength > 0.005f) {
            // Maps a flash of 0 to 1 onto 0.75 to 1, so the accepted layers keep at least three
            // quarters of their alpha while the flash is low.
            val acceptedFlashPulse = acceptedFlashStrength * 0.25f + 0.75f
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.acceptedGlow.copy(
                            alpha = acceptedFlashStrength * 0.45f * acceptedSweepStrength * acceptedFlashPulse
                        ),
                        DriftWordColors.acceptedFill.copy(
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

            // At phase 0 this sweep runs from (-0.42w, 0.18h) to (1.28w, 0.82h). It moves 1.2
            // widths right and 0.2 heights up per unit of phase.
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.acceptedSweep.copy(
                            alpha = acceptedSweepStrength * 0.85f * acceptedFlashPulse
                        ),
                        DriftWordColors.acceptedSweepHot.copy(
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

        // This is drawn after the accepted layers, so a building cell shows its selection over any
        // accepted tint.
        if (submissionState == SubmissionState.BUILDING) {
            val builderPulse = state.selectionPulse.value
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.hexSelectedGlow.copy(alpha = builderPulse * 0.34f),
                        DriftWordColors.hexSelectedFill.copy(alpha = 0.86f),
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
                        DriftWordColors.selectionSweep.copy(alpha = 0.42f),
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

        // This uses the same 0.005 cut-off as the accepted layers.
        if (rejectedStrength.value > 0.005f) {
            val rejectedPulse = state.rejectedFlash.value
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.rejectedGlow.copy(
                            alpha = 0.32f * rejectedPulse * rejectedStrength.value
                        ),
                        DriftWordColors.rejectedFill.copy(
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
                        DriftWordColors.rejectedSweep.copy(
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

        // playGlow is 0 for a pulse up to 0.65 and reaches 1 at a pulse of 1.3. A pulse of 1.0
        // gives about 0.54. The glow radius grows with it from 0.85 to 1.2 times the smaller cell
        // side.
        if (showPlayGlow) {
            // Only the upper part of the play pulse lights the cell.
            val playGlow = ((state.playPulse.value - 0.65f) / 0.65f).coerceIn(0f, 1f)
            val playBlue = Color(0xFF00B2FF)
            val blendedBlue = lerp(DriftWordColors.tutankhamunBlue, playBlue, playGlow)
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
            drawPath(
                path = path,
                color = playBlue.copy(alpha = playGlow * 0.6f),
                style = Stroke(width = hexThin * 0.5f * playGlow)
            )
        }

        if (showGoldGlow) {
            val playPulse = state.playPulse.value
            // goldPulse maps playPulse 0..1 onto 0.75..1. The radii still scale with playPulse
            // itself, so at a pulse of 0 both radial glows have zero radius.
            val goldPulse = 0.25f * playPulse + 0.75f
            drawPath(
                path = path,
                brush = Brush.radialGradient(
                    colors = listOf(
                        DriftWordColors.goldBase.copy(alpha = goldPulse * 0.2f),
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
                        DriftWordColors.goldBase.copy(alpha = playPulse * 0.5f * goldPulse),
                        DriftWordColors.goldDeep.copy(alpha = 0.98f * goldPulse),
                        Color.Transparent
                    ),
                    center = Offset(size.width * 0.5f, size.height * 0.45f),
                    radius = size.minDimension * 0.92f * playPulse
                )
            )
            // This uses the same start and end as the accepted sweep, so both bands travel in
            // step.
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        DriftWordColors.goldWarm.copy(alpha = goldPulse * 0.85f),
                        DriftWordColors.goldHot.copy(alpha = 0.98f * goldPulse),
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

        if (showCountdownFlash) {
            val countdownFlash = state.countdownFlash.value
            // Flashes at or below 0.01 are skipped rather than drawn with near-zero alpha and
            // radius.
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
