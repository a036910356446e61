/*
 * Draws the game screen's side controls in Compose: a debug-only row of playback speed buttons,
 * and three hexagonal controls for hints, pace and time urgency. All three hexagonal controls are
 * built on DriftWordChromeHex. It paints a framed, gold-bordered hexagon sized from BoardLayout
 * and lays the caller's content on top. Each hexagonal control derives a fill colour from its
 * inputs and supplies text or a gauge as that content. They all read the shared
 * BoardRenderAnimationState, so the metallic shine and hint pulse come from the same animated
 * values. Every canvas save is paired with a restore in a finally block, and drawContext.size is
 * put back afterwards.
 */
package com.example.driftword

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless: the selected speed arrives as a parameter and taps are only reported through the
 * callback, so the caller must store the new speed before the highlight moves. When debugMode is
 * false nothing is emitted and the row takes no space.
 */
@Composable
fun GameScreenActionRow(
    debugMode: Boolean,
    debugPlaybackSpeed: DebugPlaybackSpeed,
    onDebugPlaybackSpeedChange: (DebugPlaybackSpeed) -> Unit,
    modifier: Modifier = Modifier
) {
    // The playback speed buttons show only in debug mode.
    if (debugMode) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per DebugPlaybackSpeed entry, in declaration order; a button is marked
            // selected when its entry equals debugPlaybackSpeed.
            DebugPlaybackSpeed.entries.forEach { speed ->
                DebugSpeedButton(speed.label, speed == debugPlaybackSpeed) { onDebugPlaybackSpeedChange(speed) }
            }
        }
    }
}

/**
 * The size is fixed from boardLayout.hexWidth and hexHeight after the caller's modifier. Content
 * is drawn over the painted hexagon and centred unless it aligns itself. A flashVal of 0.01 or
 * less draws no flash layer.
 */
@Composable
fun DriftWordChromeHex(
    animation: BoardRenderAnimationState,
    boardLayout: BoardLayout,
    modifier: Modifier = Modifier,
    backgroundColor: Color = DriftWordColors.HexFill,
    flashVal: Float = 0f,
    content: @Composable BoxScope.() -> Unit
) {
    // The drift holder is captured here, but its value is only read inside the draw block, at the
    // moment each frame is painted.
    val metallicDrift = animation.metallicDrift
    
    Box(
        modifier
            .size(boardLayout.hexWidth, boardLayout.hexHeight),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The border is 9.2% of the shorter side, so a hexagon with a shorter side of 87 px
            // gets a border of about 8 px.
            val borderWidth = size.minDimension * 0.092f
            // The path is inset by half the border width. Every stroke drawn on it is at most
            // about borderWidth wide and is centred on the path, so it stays inside the canvas.
            val innerPath = flatTopHexPath(
                x = 0f,
                y = 0f,
                width = size.width,
                height = size.height,
                inset = borderWidth * 0.5f
            )

            // Outer shadow
            drawPath(
                path = innerPath,
                color = Color.Black.copy(alpha = 0.32f),
                style = Stroke(
                    width = borderWidth * 0.9f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // The fill and sheen gradients are centred here. The highlight blob is shifted 8% of
            // the width left and 8% of the height up from this point.
            val center = Offset(size.width * 0.5f, size.height * 0.5f)

            // Clip and draw fill
            val canvasSize = drawContext.size
            // Saving before the clip confines it to the fill layers. The gold border strokes come
            // after the restore, so their outer halves are not cut off at the hexagon edge.
            drawContext.canvas.save()
            try {
                // Intersect keeps only pixels inside the inset hexagon, so the rectangular reach
                // of each radial gradient is trimmed to the hexagon's shape.
                drawContext.transform.clipPath(innerPath, ClipOp.Intersect)
                // Radial gradient fill
                drawPath(
                    path = innerPath,
                    brush = Brush.radialGradient(
                        colors = listOf(
                            backgroundColor,
                            backgroundColor.copy(alpha = 0.8f),
                            Color.Black.copy(alpha = 0.6f)
                        ),
                        center = center,
                        radius = size.minDimension * 0.9f
                    )
                )
                // Top-left highlight blob
                drawPath(
                    path = innerPath,
                    brush = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
                        center = center + Offset(-size.width * 0.08f, -size.height * 0.08f),
                        radius = size.minDimension * 0.3f
                    )
                )
                // Center subtle sheen
                drawPath(
                    path = innerPath,
                    brush = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.15f), Color.Transparent),
                        center = center,
                        radius = size.minDimension * 0.6f
                    )
                )
                // Flash overlay
                if (flashVal > 0.01f) {
                    // The flash grows and brightens together with flashVal. At flashVal 0.5 and a
                    // shorter side of 87 px, the radius is 60.9 px and the centre alpha is 0.225.
                    drawPath(
                        path = innerPath,
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = flashVal * 0.45f),
                                Color.White.copy(alpha = flashVal * 0.2f),
                                Color.Transparent
                            ),
                            center = Offset(size.width * 0.5f, size.height * 0.45f),
                            radius = size.minDimension * 1.4f * flashVal
                        )
                    )
                }
            } finally {
                // Restoring in finally keeps save and restore balanced even if a draw call throws.
                drawContext.canvas.restore()
                // The size is reset so the border layers below measure against the same canvas
                // size as before the clip.
                drawContext.size = canvasSize
            }

            // Gold border crown
            val goldW  = borderWidth * 0.79f
            // The moving shine is a thin line, 18% of the border width. Drawn at 0.85 of that, it
            // sits well inside the 0.79 gold band.
            val shineW = borderWidth * 0.18f
            // Read here, at draw time, so each frame uses the current drift.
            val drift = metallicDrift.value

            // This dark underlay is 15% wider than the main gold band drawn next, so a darker rim
            // of 7.5% of goldW shows on each side of it.
            drawPath(
                path = innerPath,
                color = DriftWordColors.GoldShadow.copy(alpha = 0.75f),
                style = Stroke(
                    width = goldW * 1.15f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // Base metallic layers
            drawPath(
                path = innerPath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        DriftWordColors.GoldShadow,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldHot,
                        DriftWordColors.GoldBase,
                        DriftWordColors.GoldDeep,
                        DriftWordColors.GoldShadow
                    ),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f)
                ),
                style = Stroke(
                    width = goldW,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // The shine centre follows the drift value. At drift = 1 on a 100×100 hex it moves
            // 24 px right and 22 px up from the middle.
            val shineShift = drift * size.width * 0.24f
            // A negative drift moves the shine centre left and down instead.
            val cx = size.width * 0.5f + shineShift
            val cy = size.height * 0.5f - (drift * size.height * 0.22f)

            // The gradient runs diagonally from (cx−0.8w, cy−0.8h) to (cx+0.8w, cy+0.8h), with its
            // four colours evenly spaced. For a 100×100 hexagon at drift 0, it runs from (−30,−30)
            // to (130,130). White peaks near (23,23) and hot gold near (77,77). The band sweeps
            // across the border as the drift changes.
            val shineWidth = size.width * 0.8f
            val shineHeight = size.height * 0.8f

            // Moving shine along the border, centred on the drift position.
            drawPath(
                path = innerPath,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.6f),
                        DriftWordColors.GoldHot.copy(alpha = 0.85f),
                        Color.Transparent
                    ),
                    start = Offset(cx - shineWidth, cy - shineHeight),
                    end = Offset(cx + shineWidth, cy + shineHeight)
                ),
                style = Stroke(
                    width = shineW * 0.85f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }

        // Emitted after the Canvas inside the Box, so the content is drawn on top of every painted
        // layer.
        content()
    }
}

/**
 * Tapping calls onUseHint only when hintReady is true. The count shows "--" whenever there is no
 * hint path.
 */
@Composable
fun GameHintButton(
    hintBank: Int,
    hasHintPath: Boolean,
    revealCount: Int,
    gameFinished: Boolean,
    boardLocked: Boolean,
    shouldPulseHint: Boolean = false,
    animation: BoardRenderAnimationState,
    boardLayout: BoardLayout,
    onUseHint: () -> Unit,
    modifier: Modifier = Modifier
) {
    // All five conditions must hold. For example, 3 hints in the bank but revealCount 1 gives not
    // ready, and the button turns dark and stops taking taps.
    val hintReady = hintBank > 0 && hasHintPath && revealCount == 0 && !gameFinished && !boardLocked
    val baseColor = DriftWordColors.HexFill
    val hintReadyColor = if (hintReady && shouldPulseHint) {
        // Maps the pulse value to a blend amount. A hintPulse of 0.5 gives the plain fill, 1.15
        // gives halfway to GoldBase, and 1.8 gives full GoldBase.
        val pulseProgress = (animation.hintPulse.value - 0.5f) / 1.3f
        lerp(baseColor, DriftWordColors.GoldBase, pulseProgress)
    } else baseColor
    // When not ready, the fill is HexFillDark. When ready but not pulsing, it is the plain
    // HexFill.
    DriftWordChromeHex(
        animation = animation,
        boardLayout = boardLayout,
        modifier = modifier.clickable(enabled = hintReady) {
            // The clickable is added to the caller's modifier with enabled = hintReady, so taps on
            // a hint that isn't ready are ignored.
            onUseHint()
        },
        backgroundColor = if (hintReady) hintReadyColor else DriftWordColors.HexFillDark,
        flashVal = 0f
    ) {
        // Bottom arrangement stacks the count and the label in the lower part of the hexagon,
        // lifted by 18% of the radius.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = boardLayout.radius * 0.18f),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The font size is a fraction of boardLayout.radius, converted through the current
            // density, so the text scales with the board.
            Text(
                text = if (hasHintPath) "$hintBank" else "--",
                modifier = Modifier.padding(bottom = boardLayout.radius * 0.02f),
                color = if (hintReady) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize = with(LocalDensity.current) { (boardLayout.radius * 0.85f).toSp() },
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.65f),
                        offset = Offset(3f, 3f),
                        blurRadius = 6f
                    )
                )
            )
            // Dims to the same 40% alpha as the count when the hint is not ready.
            Text(
                text = "HINT",
                color = if (hintReady) Color.White.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.4f),
                fontSize = with(LocalDensity.current) { (boardLayout.radius * 0.22f).toSp() },
                fontWeight = FontWeight.Black,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.65f),
                        offset = Offset(2f, 2f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }
}

/**
 * The fill colour eases toward red through a spring, but the number shows the raw paceMultiplier,
 * so the text changes at once while the colour catches up.
 */
@Composable
fun PaceDisplay(
    paceMultiplier: Float,
    animation: BoardRenderAnimationState,
    boardLayout: BoardLayout,
    modifier: Modifier = Modifier
) {
    val animatedPace by animateFloatAsState(
        targetValue = paceMultiplier,
        animationSpec = spring(stiffness = 200f),
        label = "pace-dial"
    )
    // Maps pace 1..5 onto 0..1: x1.0 gives 0, x3.0 gives 0.5, and x5.0 or more gives 1. Values
    // below 1 clamp to 0.
    val targetProgress = ((animatedPace - 1.0f) / 4.0f).coerceIn(0f, 1f)
    // Blends the fill toward the same red used by the urgency dial.
    val paceColor = lerp(DriftWordColors.HexFill, Color(0xFFB83E3E), targetProgress)
    DriftWordChromeHex(
        animation = animation,
        boardLayout = boardLayout,
        modifier = modifier,
        backgroundColor = paceColor,
        flashVal = 0f
    ) {
        // Both children set their own alignment, so the Box's TopStart default does not place
        // either of them.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Shows the target multiplier, not animatedPace, lifted 2 dp above the centre.
            Text(
                text = "x${formatOneDecimal(paceMultiplier)}",
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-2).dp),
                color = Color.White,
                fontSize = with(LocalDensity.current) { (boardLayout.radius * 0.55f).toSp() },
                fontWeight = FontWeight.Black,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.8f),
                        offset = Offset(3f, 3f),
                        blurRadius = 6f
                    )
                )
            )
            Text(
                text = "PACE",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = boardLayout.radius * 0.18f),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = with(LocalDensity.current) { (boardLayout.radius * 0.22f).toSp() },
                fontWeight = FontWeight.Black,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.65f),
                        offset = Offset(2f, 2f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }
}

/**
 * The needle follows animatedUrgency, but the fill colour uses the raw urgency, so the colour
 * jumps while the needle eases.
 */
@Composable
fun GameUrgencyIndicator(
    urgency: Float,
    animation: BoardRenderAnimationState,
    boardLayout: BoardLayout,
    modifier: Modifier = Modifier
) {
    // A spring with stiffness 200 eases the needle toward each new urgency value.
    val animatedUrgency by animateFloatAsState(
        targetValue = urgency,
        animationSpec = spring(stiffness = 200f),
        label = "urgency-dial"
    )
    // Unlike the pace dial, urgency is passed to the blend without being clamped first.
    val urgencyColor = lerp(DriftWordColors.HexFill, Color(0xFFB83E3E), urgency)
    DriftWordChromeHex(
        animation = animation,
        boardLayout = boardLayout,
        modifier = modifier,
        backgroundColor = urgencyColor,
        flashVal = 0f
    ) {
        // Recomputes the same inset hexagon path as DriftWordChromeHex, so the gauge is clipped to
        // the hexagon's interior.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val borderWidth = size.minDimension * 0.092f
            val innerPath = flatTopHexPath(
                x = 0.0f,
                y = 0.0f,
                width = size.width,
                height = size.height,
                inset = borderWidth * 0.5f
            )
            val canvasSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(innerPath, ClipOp.Intersect)
                // The gauge centre sits at 58% of the height, below the middle of the hexagon.
                val center = Offset(size.width * 0.5f, size.height * 0.58f)
                val gaugeRadius = size.minDimension * 0.32f
                // Angles are in degrees, clockwise from the 3 o'clock direction. 140° is at the
                // lower left and 400° is the same as 40° at the lower right. The dial therefore
                // sweeps 260° over the top and leaves a gap at the bottom.
                val sweepStart = 140f
                // The red zone drawn below starts at 322° and ends at 400°. It covers the last 78°
                // of the 260° sweep, which is urgency 0.7 and above.
                val sweepEnd = 400f
                // A square box of twice the gauge radius, so every arc is a circular arc around
                // the gauge centre.
                val arcBounds = Size(gaugeRadius * 2f, gaugeRadius * 2f)
                val arcOffset = Offset(center.x - gaugeRadius, center.y - gaugeRadius)

                // Track ring (unlit)
                drawArc(
                    color = Color.Black.copy(alpha = 0.4f),
                    startAngle = sweepStart,
                    sweepAngle = sweepEnd - sweepStart,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcBounds,
                    style = Stroke(width = 4f, cap = StrokeCap.Round)
                )
                
                // Red zone at the end of the dial
                drawArc(
                    color = Color(0xFFB83E3E).copy(alpha = 0.7f),
                    startAngle = 322f,
                    sweepAngle = 78f,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcBounds,
                    style = Stroke(width = 8f, cap = StrokeCap.Round)
                )

                // Tick marks
                for (step in 0..10) {
                    // Eleven ticks spaced 26° apart. The major ticks at steps 0, 5 and 10 fall at
                    // 140°, 270° (straight up) and 400°.
                    val relativeVal = step / 10f
                    val stepAngle = sweepStart + (sweepEnd - sweepStart) * relativeVal
                    val isMajorTick = step % 5 == 0
                    val tickLen = if (isMajorTick) 12f else 6f
                    
                    // Each tick gets its own save and restore, so its rotation does not build on
                    // the one before it.
                    val tickCanvasSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        // The tick is drawn as a horizontal line ending on the gauge radius at 3
                        // o'clock, then rotated about the centre into place.
                        drawContext.transform.rotate(stepAngle, center)
                        drawLine(
                            color = Color.White.copy(alpha = if (isMajorTick) 0.6f else 0.3f),
                            start = Offset(center.x + gaugeRadius - tickLen, center.y),
                            end = Offset(center.x + gaugeRadius, center.y),
                            strokeWidth = if (isMajorTick) 3f else 1.5f
                        )
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = tickCanvasSize
                    }
                }

                // Needle (rotated line + hub)
                val needleCanvasSize = drawContext.size
                drawContext.canvas.save()
                try {
                    // Urgency 0 puts the needle at 140°, 0.5 points it straight up at 270°, and 1
                    // puts it at 400°. No clamp is applied to values outside 0..1.
                    val needleAngle = sweepStart + (sweepEnd - sweepStart) * animatedUrgency
                    drawContext.transform.rotate(needleAngle, center)
                    
                    // Rotating needle line
                    drawLine(
                        color = Color.White,
                        start = center,
                        end = Offset(center.x + gaugeRadius * 0.95f, center.y),
                        strokeWidth = 4f,
                        cap = StrokeCap.Round
                    )
                    
                    // This circle sits on the pivot, so the rotation leaves it unchanged; it forms
                    // the white hub under the needle's base.
                    drawCircle(
                        color = Color.White,
                        radius = 6f,
                        center = center
                    )
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = needleCanvasSize
                }

                // Drawn after the needle restore, over the 6 px white hub, leaving a 3 px white
                // ring around a gold centre.
                drawCircle(
                    color = DriftWordColors.GoldBase,
                    radius = 3f,
                    center = center
                )
            } finally {
                // Closes the outer save, so the ticks and needle all stay clipped to the hexagon.
                drawContext.canvas.restore()
                drawContext.size = canvasSize
            }
        }
        // The TIME label is placed at the bottom under the gauge, lifted by 18% of the radius like
        // the other hexagon labels.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = boardLayout.radius * 0.18f),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "TIME",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = with(LocalDensity.current) { (boardLayout.radius * 0.22f).toSp() },
                fontWeight = FontWeight.Black,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.65f),
                        offset = Offset(2f, 2f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }
}
