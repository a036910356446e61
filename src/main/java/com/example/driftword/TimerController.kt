/*
 * Turns a count of successful words and elapsed real time into a game-clock speed, estimates how
 * long a remaining game-time budget lasts in real time at that speed, and draws two timer visuals.
 * TimerBar renders a capsule rail whose fill, tint and opacity follow the remaining seconds; its
 * seconds-based overload and DualTimerBar only differ in how they derive the seconds and fill
 * fraction they pass to the provider-based version. ZigZagTimer traces a polyline along a board
 * row from BoardLayout measurements and lights it from the left in proportion to the remaining
 * fraction. Both visuals read BoardRenderAnimationState values while drawing, and both accept an
 * optional reward segment given as fractions of the bar.
 */
package com.example.driftword

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

const val TIMER_TICK_MS = 100L
const val BASE_GAME_SECONDS_PER_REAL_SECOND = 1f
/**
 * Each successful word adds this much to the word-based rate; multiplied by 12 it is also the most
 * the time ramp can add, 0.96.
 */
const val ACCELERATION_PER_WORD = 0.08f
/**
 * Real seconds after which the time-based boost stops growing; before that it grows linearly, e.g.
 * 30 s gives 0.4 of the full boost.
 */
const val ACCELERATION_FULL_RAMP_REAL_SECONDS = 75f

/**
 * Returns game seconds per real second as the larger of a word-driven and a time-driven rate, so
 * the higher pressure wins and the two never add. Example: 10 words at 30 s gives word rate 1 + 10
 * × 0.08 = 1.8 and time rate 1 + 0.4 × 0.96 = 1.384, so 1.8. The time rate never drops below 1
 * because the boost is clamped to 0..1, so the result is at least 1 even for zero or negative word
 * counts.
 */
fun calculateGameSecondsPerRealSecond(
    successfulWords: Int,
    elapsedRealTimeSeconds: Float
): Float {
    val elapsedBoost = (elapsedRealTimeSeconds / ACCELERATION_FULL_RAMP_REAL_SECONDS).coerceIn(0f, 1f)
    val wordMultiplier = BASE_GAME_SECONDS_PER_REAL_SECOND + successfulWords * ACCELERATION_PER_WORD
    // Caps at 1.96 once 75 s have passed, the same rate that 12 words reach.
    val timeMultiplier = BASE_GAME_SECONDS_PER_REAL_SECOND + elapsedBoost * ACCELERATION_PER_WORD * 12f
    return max(timeMultiplier, wordMultiplier)
}

/**
 * Estimates how many real seconds the remaining game time lasts if no more words are scored,
 * advancing elapsed time so the time ramp keeps speeding up during the run. It returns 0 when
 * remaining is already zero or negative, and can overshoot by up to one step because it stops only
 * after remaining goes non-positive. Example: 10 s left with 0 words at 75 s elapsed runs at 1.96
 * throughout, taking 511 steps, about 5.11 real seconds. The loop runs about 100 iterations per
 * real second returned.
 */
fun simulateRealSecondsRemaining(
    remainingTimeSeconds: Float,
    successfulWords: Int,
    elapsedRealTimeSeconds: Float
): Float {
    var remaining = remainingTimeSeconds
    var elapsed = elapsedRealTimeSeconds
    var realSeconds = 0f
    // Integrates the accelerating clock in 0.01 s steps
    while (remaining > 0f) {
        // The word count stays fixed; only elapsed time changes between steps.
        val multiplier = calculateGameSecondsPerRealSecond(successfulWords, elapsed)
        remaining -= multiplier * 0.01f
        elapsed += 0.01f
        realSeconds += 0.01f
        if (multiplier <= 0f) break
    }
    return realSeconds
}


/**
 * Maps the remaining fraction to a 0..1 pressure that rises as time drains, e.g. 0.25 left gives
 * 0.75; inputs outside 0..1 are clamped.
 */
fun timerPressureValue(remainingFraction: Float): Float {
    return (1f - remainingFraction).coerceIn(0f, 1f)
}

/**
 * Reads both providers once per composition; the fill width comes from the fraction, while colour
 * phase, opacity and the game-over label all come from absolute seconds, independent of any total.
 */
@Composable
fun TimerBar(
    remainingSecondsProvider: () -> Float,
    remainingFractionProvider: () -> Float,
    animation: BoardRenderAnimationState,
    rewardStartFraction: Float = 0f,
    rewardEndFraction: Float = 0f,
    rewardAlpha: Float = 0f,
    modifier: Modifier = Modifier
) {
    val remainingSeconds = remainingSecondsProvider()
    // Clamped so the fill rectangle below never exceeds the rail or gets a negative width.
    val finalRatio = remainingFractionProvider().coerceIn(0f, 1f)
    val metallicDrift = animation.metallicDrift

    // Determine phase and progress within the phase
    // Normal: >= 25s
    // Amber: 12s - 25s
    // Red: 0 - 12s
    // Gray: time ran out
    val finalPressure: Float
    if (remainingSeconds >= 25f) {
        finalPressure = 0f
    } else if (remainingSeconds >= 12f) {
        // Example: 18.5 s left gives (25 - 18.5) / 13 = 0.5, halfway from normal to amber; exactly
        // 12 s gives 1.0 and falls into amber in the next branch, so the colour is continuous at
        // the boundary.
        finalPressure = (25f - remainingSeconds) / 13f  // 0.0 -> 1.0
    } else if (remainingSeconds > 0.001f) {
        // Example: 6 s left gives 1 + 6 / 12 = 1.5, halfway from amber to red; values just above
        // the 0.001 cutoff approach but stay below 2, so the red branch still applies.
        finalPressure = 1f + (12f - remainingSeconds) / 12f  // 1.0 -> 2.0
    } else {
        // Any value of 2 or more selects the flat gray palette below; 3 is simply past that
        // threshold.
        finalPressure = 3f
    }

    // Each palette holds four shades used the same way below: Light and Mid for gradient ends and
    // middles, Dark for the bright centre and shine, Deep for the edge and the start of the reward
    // gradient.
    val normalLight = Color(0xFF5A3E09)
    val normalMid   = Color(0xFF755618)
    val normalDark  = Color(0xFF968246)
    val normalDeep  = Color(0xFF332000)

    val amberLight = Color(0xFF7A5A0A)
    val amberMid   = Color(0xFFB38612)
    val amberDark  = Color(0xFFD4A74F)
    val amberDeep  = Color(0xFF422A00)

    val redLight   = Color(0xFF6B1A1A)
    val redMid     = Color(0xFFB83E3E)
    val redDark    = Color(0xFFE07070)
    val redDeep    = Color(0xFF330000)

    val grayLight  = Color(0xFF3D3D3D)
    val grayMid    = Color(0xFF666666)
    val grayDark   = Color(0xFF8A8A8A)
    val grayDeep   = Color(0xFF242424)

    // Smoothly lerp colors depending on remaining time
    val colLight: Color
    val colMid: Color
    val colDark: Color
    val colDeep: Color

    // The phase value picks a pair of palettes and its fractional part is the blend amount, so
    // colours change with the remaining seconds without jumps.
    if (finalPressure < 1f) {
        colLight = lerp(normalLight, amberLight, finalPressure)
        colMid   = lerp(normalMid,   amberMid,   finalPressure)
        colDark  = lerp(normalDark,  amberDark,  finalPressure)
        colDeep  = lerp(normalDeep,  amberDeep,  finalPressure)
    } else if (finalPressure < 2f) {
        val localP = (finalPressure - 1f)
        colLight = lerp(amberLight, redLight, localP)
        colMid   = lerp(amberMid,   redMid,   localP)
        colDark  = lerp(amberDark,  redDark,  localP)
        colDeep  = lerp(amberDeep,  redDeep,  localP)
    } else {
        colLight = grayLight
        colMid   = grayMid
        colDark  = grayDark
        colDeep  = grayDeep
    }

    // Alpha breathing driven by the alert pulse
    val alertPulse = animation.alertPulse.value
    // Opacity uses the same seconds thresholds: 0.5 once time is out, 1.0 at 25 s or more, and
    // otherwise follows alertPulse, more strongly under 12 s. Example: a pulse of 1.0 gives 0.8 +
    // 0.1 × 1.1 = 0.91 in red and 0.94 + 0.1 × 0.3 = 0.97 in amber.
    val targetAlpha = if (remainingSeconds <= 0.001f) 0.5f else if (remainingSeconds < 12f) {
        (0.8f + (alertPulse - 0.9f) * 1.1f)
    } else if (remainingSeconds < 25f) {
        (0.94f + (alertPulse - 0.9f) * 0.3f)
    } else {
        1.0f
    }

    // The alpha is clamped here because the pulse formula has no bounds of its own; it fades the
    // canvas and the label together.
    Box(
        modifier = modifier.graphicsLayer { alpha = targetAlpha.coerceIn(0f, 1f) },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // All sizes derive from the height; the capsule is inset by half a stroke height, and
            // every stroke drawn on it is at most 0.9 stroke heights wide, so half of it stays
            // inside the inset and no stroke is cut off at the canvas edge.
            val strokeHeight = size.height * 0.18f
            val capsulePath = flatTopCapsulePath(0f, 0f, size.width, size.height, strokeHeight * 0.5f)

            // Low opacity track behind the rail
            drawPath(
                path = capsulePath,
                color = Color.Black.copy(alpha = 0.15f),
                style = Stroke(width = strokeHeight * 0.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Dark radial fill inside the capsule
            drawPath(
                path = capsulePath,
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF162D46), DriftWordColors.HexFillDark, Color(0xFF070E16)),
                    center = Offset(size.width * 0.5f, size.height * 0.5f),
                    radius = size.minDimension * 0.9f
                )
            )
            // Sits 8% up and left of centre; drawn after the dark fill so it lightens it.
            val topLeftBezel = Offset(size.width * 0.5f, size.height * 0.5f) + Offset(-size.width * 0.08f, -size.height * 0.08f)
            drawPath(
                path = capsulePath,
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.08f), Color.Transparent),
                    center = topLeftBezel,
                    radius = size.minDimension * 0.3f
                )
            )
            drawPath(
                path = capsulePath,
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.04f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * 0.5f),
                    radius = size.minDimension * 0.6f
                )
            )

            // Clip inside the capsule
            clipPath(capsulePath, ClipOp.Intersect) {
                // Below 0.001 the fill is skipped rather than drawn as a sliver.
                if (finalRatio > 0.001f) {
                    // The gradient spans exactly the filled part, so the whole
                    // light-mid-dark-mid-light band shows however short the fill is. Example:
                    // width 200 and ratio 0.4 give a rect from x 120 to 200.
                    val brush = Brush.horizontalGradient(
                        colors = listOf(colLight, colMid, colDark, colMid, colLight),
                        startX = size.width * (1f - finalRatio),
                        endX = size.width
                    )
                    // Remaining time fills the rail from the right edge
                    drawRect(
                        brush = brush,
                        topLeft = Offset(size.width * (1f - finalRatio), 0f),
                        size = size.copy(width = size.width * finalRatio)
                    )
                }

                val rewardStart = rewardStartFraction.coerceIn(0f, 1f)
                // Coerced to at least the start so the reward width can never be negative.
                val rewardEnd = rewardEndFraction.coerceIn(rewardStart, 1f)
                val rewardOpacity = rewardAlpha.coerceIn(0f, 1f)
                if (rewardOpacity > 0.001f && rewardEnd > rewardStart + 0.001f) {
                    // No start or end is given, so this gradient uses the brush's default
                    // horizontal extent rather than the reward segment bounds.
                    val rewardBrush = Brush.horizontalGradient(
                        colors = listOf(
                            colDeep.copy(alpha = rewardOpacity * 0.10f),
                            colDark.copy(alpha = rewardOpacity * 0.65f),
                            Color.White.copy(alpha = rewardOpacity * 0.75f)
                        )
                    )

                    // Reward fractions, like the fill, are measured from the right edge. Example:
                    // start 0.3 and end 0.45 on width 200 give x 110 to 140.
                    val rewardLeft = size.width * (1f - rewardEnd)
                    val rewardRight = size.width * (1f - rewardStart)
                    drawRect(
                        brush = rewardBrush,
                        topLeft = Offset(rewardLeft, 0f),
                        size = size.copy(width = rewardRight - rewardLeft)
                    )
                }
            }

            // Metallic capsule stroke widths
            val strokeWidthBackbone = strokeHeight * 0.65f
            val strokeWidthCore     = strokeHeight * 0.14f

            // Use the advancing metallic drift to pick a point on the pipe and shine light focusing on it
            val drift = metallicDrift.value
            // Example: drift 0.5 on a 200 by 40 bar puts the highlight at (124, 15.6), right of
            // and above centre; the drift value is used unclamped.
            val hiliteCx = size.width * (0.5f + drift * 0.24f)
            val hiliteCy = size.height * (0.5f - drift * 0.22f)

            // Gradient bounds selected diagonal so it cuts across the bar without empty corners
            val diagS = Offset(hiliteCx - size.width * 0.8f, hiliteCy - size.height * 0.8f)
            // The gradient runs 80% of the size either side of the highlight, so it stays centred
            // on it as the drift moves.
            val diagE = Offset(hiliteCx + size.width * 0.8f, hiliteCy + size.height * 0.8f)

            // Outer edge stroke
            drawPath(
                path = capsulePath,
                color = colDeep.copy(alpha = 0.6f),
                style = Stroke(width = strokeWidthBackbone * 1.15f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Metallic backbone stroke
            drawPath(
                path = capsulePath,
                brush = Brush.linearGradient(
                    colors  = listOf(colDeep, colLight, colMid, colDark, colMid, colLight, colDeep),
                    start   = Offset(0f, size.height),
                    end     = Offset(size.width, 0f)
                ),
                style = Stroke(width = strokeWidthBackbone, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Diagonal specular shine following the metallic drift
            drawPath(
                path = capsulePath,
                brush = Brush.linearGradient(
                    colors  = listOf(Color.Transparent, Color.White.copy(alpha = 0.45f), colDark.copy(alpha = 0.65f), Color.Transparent),
                    start   = diagS,
                    end     = diagE
                ),
                style = Stroke(width = strokeWidthCore * 0.85f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }

        // Game over label once time runs out
        if (remainingSeconds <= 0.001f) {
            // Shown at the same 0.001 s cutoff that selects the gray palette and 0.5 opacity.
            Text(
                text = "GAME OVER",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
            )
        }
    }
}

/**
 * Overload for callers with plain seconds; the lambdas capture this call's values, so they return
 * the same numbers whenever read. The total is floored at 1 to avoid dividing by zero, so 45 of 90
 * gives 0.5, while a total of 0.5 is treated as 1.
 */
@Composable
fun TimerBar(
    remainingSeconds: Float,
    totalSeconds: Float,
    animation: BoardRenderAnimationState,
    rewardStartFraction: Float = 0f,
    rewardEndFraction: Float = 0f,
    rewardAlpha: Float = 0f,
    modifier: Modifier = Modifier
) {
    TimerBar(
        remainingSecondsProvider = { remainingSeconds },
        remainingFractionProvider = {
            (remainingSeconds / totalSeconds.coerceAtLeast(1f)).coerceIn(0f, 1f)
        },
        animation = animation,
        rewardStartFraction = rewardStartFraction,
        rewardEndFraction = rewardEndFraction,
        rewardAlpha = rewardAlpha,
        modifier = modifier
    )
}

/**
 * Shows the worse of two clocks: the lower remaining time drives both phase and fill. Example: 20
 * and 8 s of 60 show 8 s, the red phase, and a fill of about 0.13.
 */
@Composable
fun DualTimerBar(
    playerRemaining: Float,
    opponentRemaining: Float,
    totalTime: Float,
    animation: BoardRenderAnimationState,
    modifier: Modifier = Modifier
) {
    // Floored at 0.001, unlike the 1-second floor in the seconds overload, so totals below 1 are
    // used as given.
    val safeTotal = totalTime.coerceAtLeast(0.001f)
    TimerBar(
        modifier = modifier,
        remainingSecondsProvider = { min(playerRemaining, opponentRemaining) },
        remainingFractionProvider = {
            min(playerRemaining / safeTotal, opponentRemaining / safeTotal).coerceIn(0f, 1f)
        },
        animation = animation
    )
}

/**
 * Builds a rounded rectangle inset equally on every side with a corner radius of half its inner
 * height, so the left and right ends are full semicircles. Example: height 40 and inset 3.6 give
 * top 3.6, bottom 36.4 and radius 16.4.
 */
fun flatTopCapsulePath(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    inset: Float = 0f
): Path {
    val top = y + inset
    val bottom = y + height - inset
    val radius = (bottom - top) * 0.5f
    return Path().apply {
        addRoundRect(
            RoundRect(
                left = x + inset,
                top = top,
                right = x + width - inset,
                bottom = bottom,
                cornerRadius = CornerRadius(radius, radius)
            )
        )
    }
}

/**
 * Positions come from BoardLayout measurements converted with the current density; unlike
 * TimerBar, this fills from the left and switches colour at a fixed 25% of the total rather than
 * at seconds thresholds.
 */
@Composable
fun ZigZagTimer(
    remainingSeconds: Float,
    totalSeconds: Float,
    layout: BoardLayout,
    animation: BoardRenderAnimationState,
    row: Int = 0,
    rewardStartFraction: Float = 0f,
    rewardEndFraction: Float = 0f,
    rewardAlpha: Float = 0f,
    modifier: Modifier = Modifier
) {
    // Total floored at 1, as in the TimerBar seconds overload.
    val progress = (remainingSeconds / totalSeconds.coerceAtLeast(1f)).coerceIn(0f, 1f)
    val isUrgent = progress < 0.25f

    val rawAccentColor = if (isUrgent) Color(0xFFFF3333) else Color(0xFF00FF44)
    val accentColor = rawAccentColor.copy(
        alpha = if (remainingSeconds > 0f) {
            // The pulse repeats every remaining second: alpha is 0.65 on whole seconds and 1.0 on
            // half seconds, e.g. at 10.5 s.
            val pulse = abs(sin(PI.toFloat() * remainingSeconds))
            0.65f + 0.35f * pulse
        } else 1f
    )

    // Pull parameters from layout to decide row spacing and offset
    val radius = layout.radius
    val hexHeight = layout.hexHeight
    // Rows 0 and below shift the trace up by 4dp; all later rows shift it down by 4dp.
    val verticalOffset = if (row <= 0) (-4).dp else 4.dp

    val leftMargin = layout.boardLeft
    val defaultTop = layout.boardTop
    // Each row moves the trace down one hex height.
    val currentTop = defaultTop + row * hexHeight

    val density = LocalDensity.current

    Canvas(modifier = modifier) {
        val points = mutableListOf<Offset>()

        // Layout values are converted with the composition's density
        with(density) {
            val halfHex = hexHeight * 0.5f

            // Start at leftmost tip, vertically centred on the row
            val startX = (leftMargin + 0f * radius).toPx()
            val startY = (currentTop + 0.dp + verticalOffset).toPx() + halfHex.toPx()
            points.add(Offset(startX, startY))

            // Five steps of 1.5 radii each add two points at the same height, with odd steps half
            // a hex lower, giving the zigzag. With the start and end points the path has 12 points
            // with strictly increasing x: 0, 0.5, 1.5, 2, 3 ... 7.5, 8 radii from the left margin.
            for (i in 0 until 5) {
                val xBase = (leftMargin + i * 1.5f * radius).toPx()
                val shift = if (i % 2 != 0) halfHex else 0.dp
                val yTop = (shift + currentTop + verticalOffset).toPx()

                points.add(Offset((radius * 0.5f).toPx() + xBase, yTop))
                points.add(Offset(xBase + (radius * 1.5f).toPx(), yTop))
            }

            val endX = (leftMargin + 6f * radius).toPx()
            val endY = (currentTop + 0.dp + verticalOffset).toPx()
            // The end point lies 8 radii from the left margin, vertically centred like the start.
            points.add(Offset(endX + (2f * radius).toPx(), endY + halfHex.toPx()))
        }

        if (points.size >= 2) {
            val tracePath = Path().apply { moveTo(points[0].x, points[0].y) }
            for (i in 1 until points.size) tracePath.lineTo(points[i].x, points[i].y)

            val outerStrokePx = 6.dp.toPx()
            val coreStrokePx = 3.dp.toPx()

            // Base shadow
            drawPath(
                path = tracePath,
                color = Color.Black.copy(alpha = 0.25f),
                style = Stroke(width = outerStrokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // Faint inner core
            drawPath(
                path = tracePath,
                color = Color.White.copy(alpha = 0.05f),
                style = Stroke(width = coreStrokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Horizontal span of the trace, 8 radii in px; the lit part grows from the left in
            // proportion to progress. Example: radius 20dp at density 1 and progress 0.4 give 160
            // px and a clip to the first 64 px.
            val pathWidth = points.last().x - points.first().x
            val filledWidth = pathWidth * progress
            val clipRight = points.first().x + filledWidth

            // Localized clip matching the active time fraction
            clipRect(points.first().x, 0f, clipRight, size.height, ClipOp.Intersect) {
                // Neon glow outer envelope
                drawPath(
                    path = tracePath,
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0f),
                            accentColor.copy(alpha = 0.4f),
                            accentColor.copy(alpha = 0f)
                        ),
                        startX = points.first().x,
                        endX = clipRight
                    ),
                    style = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                // Crisp bright stroke circuit trace
                drawPath(
                    path = tracePath,
                    brush = Brush.horizontalGradient(
                        colors = listOf(accentColor.copy(alpha = 0.3f), accentColor, Color.White, accentColor),
                        startX = points.first().x,
                        endX = clipRight
                    ),
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )

                // Reward highlight on the lit portion
                val surgeAlpha = rewardAlpha.coerceIn(0f, 1f)
                if (surgeAlpha > 0.001f) {
                    // Reward fractions are measured from the trace's left end, and since this sits
                    // inside the progress clip only the overlap with the lit part shows. Example:
                    // 0.3 to 0.5 of 160 px is 48 to 80, but with 64 px lit only 48 to 64 is drawn.
                    val sStart = rewardStartFraction.coerceIn(0f, 1f)
                    val sRight = points.first().x + pathWidth * rewardEndFraction.coerceIn(sStart, 1f)
                    val clipLeft = sStart * pathWidth + points.first().x
                    // Nested clip limited to the reward segment
                    clipRect(clipLeft, 0f, sRight, size.height, ClipOp.Intersect) {
                        drawPath(
                            path = tracePath,
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = surgeAlpha * 0.80f),
                                    Color.Transparent
                                ),
                                startX = clipLeft,
                                endX = sRight
                            ),
                            style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                    }
                }
            }

            // Draw glowing cursor matching progress
            if (progress > 0.001f) {
                // Finds the first segment whose x range contains the clip edge and interpolates
                // its y, so the cursor sits on the trace; at a shared vertex both neighbouring
                // segments give the same point.
                var cursorPoint: Offset? = null
                for (i in 0 until points.size - 1) {
                    val p1 = points[i]
                    val p2 = points[i + 1]
                    if (clipRight >= min(p1.x, p2.x) && clipRight <= max(p1.x, p2.x)) {
                        // Fraction is 0 at p1 and 1 at p2; the 0.5 fallback only covers a vertical
                        // segment.
                        val fraction = if (p2.x == p1.x) 0.5f else (clipRight - p1.x) / (p2.x - p1.x)
                        val cy = p1.y + fraction * (p2.y - p1.y)
                        cursorPoint = Offset(clipRight, cy)
                        break
                    }
                }
                cursorPoint?.let { pt ->
                    val alertPulse = animation.alertPulse.value
                    // The halo grows from 6dp with alertPulse, e.g. to 10dp at a pulse of 1, under
                    // a fixed 2.5dp white dot.
                    drawCircle(
                        color = accentColor,
                        radius = (6.dp + 4.dp * alertPulse).toPx(),
                        center = pt,
                        alpha = 0.4f
                    )
                    drawCircle(
                        color = Color.White,
                        radius = 2.5.dp.toPx(),
                        center = pt,
                        alpha = 0.9f
                    )
                }
            }
        }
    }
}
