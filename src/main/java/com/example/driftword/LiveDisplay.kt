/*
 * Builds the live screen's header and footer from Compose pieces. HexBox draws a gold-bordered
 * flat-top hexagon with a sheen that moves with the shared BoardRenderAnimationState. The header
 * shows a title and then a tappable HexBox. That box holds a colour-graded timer bar whenever the
 * timer provider returns a value, and otherwise a leaderboard message. The message is either
 * centred and static or scrolls as an endless train, with a slide-and-fade transition between the
 * two. The footer puts the player's flag and name in a second HexBox, and the name pulses while it
 * is blank.
 */
package com.example.driftword

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Shows the message either centred and static or as a scrolling train, and animates the swap
 * whenever message or isTrain changes.
 */
@Composable
fun LeaderboardTickerText(
    message: String,
    isTrain: Boolean,
    modifier: Modifier = Modifier
) {
    // A new state object is remembered only when message or isTrain changes. Each such change
    // gives AnimatedContent a fresh target and starts a transition, while recompositions with the
    // same values reuse the old object.
    val startupState = remember(message, isTrain) {
        StartupTickerState(
            message = message,
            isTrain = isTrain
        )
    }

    // New content fades in and slides in from one full width to the right over 620 ms. Old content
    // fades out within 220 ms and slides one full width to the left over 260 ms, and clipToBounds
    // hides whatever lies outside the row.
    AnimatedContent(
        targetState = startupState,
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds(),
        transitionSpec = {
            (fadeIn(
                animationSpec = tween(durationMillis = 620, easing = LinearOutSlowInEasing),
                initialAlpha = 0f
            ) + slideInHorizontally(
                animationSpec = tween(durationMillis = 620, easing = LinearOutSlowInEasing),
            ) { fullWidth ->
                fullWidth
            }) togetherWith (fadeOut(
                animationSpec = tween(durationMillis = 220, easing = LinearEasing),
                targetAlpha = 0f
            ) + slideOutHorizontally(
                animationSpec = tween(durationMillis = 260, easing = LinearEasing),
            ) { fullWidth ->
                -fullWidth
            })
        },
        label = "startup-leaderboard-ticker"
    ) { state ->
        if (state.isTrain) {
            // The branch reads the lambda's state, not the outer startupState, so outgoing content
            // keeps drawing in its own mode while it animates away.
            LeaderboardTickerTrain(message = state.message, modifier = Modifier.fillMaxWidth())
        } else {
            LeaderboardTickerStatic(message = state.message, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * One centred line of text; any part wider than the row is cut off rather than shown with an
 * ellipsis.
 */
@Composable
internal fun LeaderboardTickerStatic(
    message: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = message,
        modifier = modifier.fillMaxWidth(),
        color = Color.White.copy(alpha = 0.88f),
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}

/**
 * Scrolls repeated copies of message from right to left at 54 dp per second, with 96 dp (never
 * less than 24 px) between copies, for as long as it stays composed.
 */
@Composable
internal fun LeaderboardTickerTrain(
    message: String,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Both speed and gap are converted with the current density, so they keep the same physical
    // size at any screen density.
    val pixelsPerSecond = with(density) { 54.dp.toPx() }
    val spaceBetweenPx = with(density) { 96.dp.toPx() }
    // Both states are keyed on message, so a new message starts again at offset 0 and alpha 0.
    val trainOffsetPx = remember(message) { mutableFloatStateOf(0f) }
    // Alpha starts at 0, which keeps the ticker invisible until the effect's first run sets it to
    // 1.
    val opacityState = remember(message) { mutableFloatStateOf(0f) }

    // The effect restarts when message or speed changes. Its endless loop ends only through
    // cancellation, when a key changes or the composable leaves composition.
    LaunchedEffect(message, pixelsPerSecond) {
        trainOffsetPx.floatValue = 0f
        opacityState.floatValue = 1f

        // The first frame time only sets a baseline, so movement starts from the gap to the next
        // frame rather than from some earlier time.
        var previousFrameTimeNanos = withFrameNanos { it }
        while (true) {
            val frameTimeNanos = withFrameNanos { it }
            // The nanosecond gap becomes seconds, and negative gaps are clamped to 0 so the train
            // never moves backward. Example: at 108 px/s, a 16,666,667 ns frame adds about 1.8 px.
            val elapsedSeconds =
                (frameTimeNanos - previousFrameTimeNanos).coerceAtLeast(0L) / 1_000_000_000f
            trainOffsetPx.floatValue += pixelsPerSecond * elapsedSeconds
            previousFrameTimeNanos = frameTimeNanos
        }
    }

    // SubcomposeLayout is used because the number of copies depends on the message width, which is
    // known only after one copy has been measured.
    SubcomposeLayout(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds()
            .graphicsLayer { alpha = opacityState.floatValue }
    ) { constraints ->
        val infiniteConstraints = Constraints(maxWidth = Constraints.Infinity)
        // One copy is measured with unbounded max width, so it keeps its natural one-line width.
        // The slot id contains the message, so a new message gets a fresh slot.
        val measuredChunk = subcompose("ticker-measure-$message") {
            LeaderboardTickerChunk(message = message)
        }.first().measure(infiniteConstraints)

        // Floors of 1 keep loopWidth positive, so the modulo in the placement step never divides
        // by zero.
        val chunkWidth = measuredChunk.width.coerceAtLeast(1)
        val chunkHeight = measuredChunk.height.coerceAtLeast(1)
        val spacing = spaceBetweenPx.roundToInt().coerceAtLeast(24)
        val loopWidth = (chunkWidth + spacing).coerceAtLeast(1)
        val viewportWidth = constraints.maxWidth.coerceAtLeast(0)
        // The count is the number of whole loops that fit in the viewport plus two, so both edges
        // stay covered at any offset. Example: viewport 1000 and loop 400 give 2 + 2 = 4 copies.
        val visibleChunks = viewportWidth / loopWidth + 2

        // This slot holds the copies that are drawn. It is kept apart from the measuring slot,
        // whose copy is never placed.
        val placeables = subcompose("ticker-copies-$message") {
            repeat(visibleChunks) {
                LeaderboardTickerChunk(message = message)
            }
        }.map { it.measure(infiniteConstraints) }

        // The layout is as wide as the viewport and as tall as one copy. The offset is read inside
        // the placement block, so each frame's change reruns placement instead of subcomposition.
        layout(viewportWidth, chunkHeight) {
            // The wrapped offset stays in [0, loopWidth), so the pattern repeats once per loop
            // width however large the raw offset grows.
            val wrappedOffset = trainOffsetPx.floatValue % loopWidth
            // Example: viewport 300, chunk 200, spacing 100 gives a loop of 300 and 3 copies. At
            // offset 450 the wrap is 150 and startX is 150, so the copies sit at 150, -150 and
            // -450, which covers 0..300 with a 100px gap.
            val startX = viewportWidth - wrappedOffset

            // The first copy sits at startX, the rest follow to the left.
            placeables.forEachIndexed { index, placeable ->
                val x = startX - (loopWidth * index)
                // placeRelative mirrors x in right-to-left layouts.
                placeable.placeRelative(x.roundToInt(), 0)
            }
        }
    }
}

/**
 * Uses the static ticker's look, but aligned to the start and never wrapped, so every copy has the
 * same one-line width as the measured chunk.
 */
@Composable
private fun LeaderboardTickerChunk(
    message: String
) {
    Text(
        text = message,
        color = Color.White.copy(alpha = 0.88f),
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Start,
        maxLines = 1,
        softWrap = false
    )
}

/**
 * Draws a rounded bar whose length and colour follow fractionProvider, easing upward jumps and
 * snapping drops.
 */
@Composable
fun SoloTimerBar(
    fractionProvider: () -> Float,
    modifier: Modifier = Modifier
) {
    // Calling the provider during composition makes any state it reads trigger recomposition, and
    // each new value restarts the effect below.
    val targetFraction = fractionProvider()
    // Created once from the first fraction; later values reach it only through the effect.
    val animatedFraction = remember { Animatable(targetFraction) }
    
    // A rise above 0.04 animates over 600 ms, and any drop snaps at once. A smaller rise snaps
    // only when no animation is running. Example from 0.50: 0.60 animates, while 0.52 and 0.45
    // both snap.
    LaunchedEffect(targetFraction) {
        val diff = targetFraction - animatedFraction.value
        if (diff > 0.04f) {
            // Large upward jumps animate
            animatedFraction.animateTo(
                targetValue = targetFraction,
                animationSpec = tween(durationMillis = 600, easing = LinearOutSlowInEasing)
            )
        } else if (diff < 0 || !animatedFraction.isRunning) {
            animatedFraction.snapTo(targetFraction)
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(24.dp)
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The animated value is read in the draw phase, so the Canvas redraws as the bar moves.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val frac = animatedFraction.value
            
            // Red -> yellow -> green as the fraction grows
            val barColor = if (frac > 0.4f) {
                // Upper band: 0.4 to 1 maps to 0 to 1. Example: 0.7 gives t = 0.5, halfway from
                // yellow to green.
                val t = (frac - 0.4f) / 0.6f
                lerp(Color(0xFFFFEB3B), Color(0xFF4CAF50), t)
            } else {
                // Lower band: 0.2 gives t = 0.5, halfway from red to yellow. coerceIn keeps t in
                // 0..1 for negative fractions.
                val t = (frac / 0.4f).coerceIn(0f, 1f)
                lerp(Color(0xFFF44336), Color(0xFFFFEB3B), t)
            }

            // The colour is slightly transparent at the top and bottom edges and solid in the
            // middle.
            val brush = Brush.verticalGradient(
                colors = listOf(
                    barColor.copy(alpha = 0.9f),
                    barColor,
                    barColor.copy(alpha = 0.9f)
                )
            )

            // The bar's width is in proportion to the fraction, so 0 draws nothing and 0.5 fills
            // half the track.
            val width = size.width * frac
            drawRoundRect(
                brush = brush,
                size = Size(width, size.height),
                cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
            )
        }
    }
}

// -----------------------------
// Radiant Live Header + Hex Boxes
// -----------------------------
@Composable
fun HexBox(
    modifier: Modifier = Modifier,
    animation: BoardRenderAnimationState,
    width: Dp? = null,
    content: @Composable () -> Unit
) {
    // Draws a 38 dp-tall hexagon frame behind centred content. The width is fixed only when one is
    // given.
    val height = 38.dp

    // The width is applied only when it is not null. drawWithCache comes before the padding, so
    // the hexagon spans the whole box while content sits 20 dp in from each side.
    Box(
        modifier = (if (width != null) modifier.width(width) else modifier)
            .height(height)
            .drawWithCache {
                // The cache block builds the path and brushes once per size; only the sheen brush
                // is rebuilt inside onDrawBehind.
                val w = size.width
                val h = size.height

                // Flat-top hexagon path that fills the entire box (no wasted height)
                val stroke = h * 0.12f
                // The stroke is 12% of the height, and the path is inset by half of it. Example: h
                // = 100 px gives stroke 12, top 6, bottom 94, midY 50 and sideDx ≈ 25.4, so the
                // flat top runs from left + 25.4 to right − 25.4.
                fun flatTopHex(strokeWidth: Float): Path {
                    // Inset so the stroke stays inside the box bounds.
                    val left = 0f + strokeWidth * 0.5f
                    val top = 0f + strokeWidth * 0.5f
                    val right = w - strokeWidth * 0.5f
                    val bottom = h - strokeWidth * 0.5f

                    val midY = (top + bottom) * 0.5f
                    val sideDx = (bottom - top) / 3.4641f // for flat-top regular hexagon: dx = dy/(2*tan(60))

                    val x1 = left + sideDx
                    val x2 = right - sideDx

                    // The path goes clockwise from the top-left corner: the top edge, the right
                    // point at mid height, the bottom edge, then the left point.
                    return Path().apply {
                        moveTo(x1, top)
                        lineTo(x2, top)
                        lineTo(right, midY)
                        lineTo(x2, bottom)
                        lineTo(x1, bottom)
                        lineTo(left, midY)
                        close()
                    }
                }
                val hexPath = flatTopHex(stroke)
                
                // Radial hex fill
                val hexFillBrush = Brush.radialGradient(
                    colors = listOf(DriftWordColors.HexFacetLight, DriftWordColors.HexFill, DriftWordColors.HexFillDark, Color.Black.copy(alpha = 0.5f)),
                    center = Offset(w * 0.5f, h * 0.5f),
                    radius = (w * 0.7f)
                )
                
                // Specular Highlight
                val specularBrush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.1f), Color.Transparent),
                    center = Offset(w * 0.5f, h * 0.5f),
                    radius = (w * 0.5f)
                )

                // Gold Border
                val borderBrush = Brush.verticalGradient(
                    listOf(DriftWordColors.GoldHot, DriftWordColors.GoldBase, DriftWordColors.GoldDeep)
                )
                // The stroke width is twice the inset, so the border's outer edge just reaches the
                // box bounds.
                val borderStroke = Stroke(width = stroke)

                // Layers are drawn in this order: fill, specular, sheen, then the border, so the
                // border stays on top and the content draws above all of them.
                onDrawBehind {
                    val sheen = animation.sheenDrift.value
                    // Draw Fill
                    drawPath(hexPath, hexFillBrush)
                    // Draw Specular
                    drawPath(hexPath, specularBrush)

                    // Sheen drifting across, clipped to the hex path
                    val sheenBrush = Brush.linearGradient(
                        listOf(
                            Color.Transparent,
                            DriftWordColors.HexSheen.copy(alpha = 0.04f),
                            DriftWordColors.HexSheen.copy(alpha = 0.12f),
                            DriftWordColors.HexSheen.copy(alpha = 0.04f),
                            Color.Transparent
                        ),
                        start = Offset(size.width * (sheen - 0.6f), 0f),
                        end = Offset(size.width * (sheen + 0.4f), size.height)
                    )
                    // The sheen gradient is one box width long, from (sheen − 0.6)·w to (sheen +
                    // 0.4)·w, and drawing it as the hex path keeps it inside the hexagon. Example:
                    // at sheen 0.5 it runs from −0.1w to 0.9w and is brightest near 0.4w.
                    drawPath(hexPath, sheenBrush)

                    // Draw Gold Border
                    drawPath(hexPath, borderBrush, style = borderStroke)
                }
            }
            .padding(horizontal = 20.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // Content is centred in the padded inner area.
        content()
    }
}

/**
 * Fills the width at height topOfButtons and centres a column of the title, an 8 dp gap and a
 * tappable HexBox of width boardWidth.
 */
@Composable
fun DriftWordLiveHeader(
    boardAnimation: BoardRenderAnimationState,
    boardWidth: Dp,
    topOfButtons: Dp,
    message: String,
    isTrain: Boolean,
    onShowLeaderboard: () -> Unit,
    timerFractionProvider: () -> Float? = { null },
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(topOfButtons),
        contentAlignment = Alignment.Center
    ) {
        val scale = remember { mutableFloatStateOf(1f) }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            val metallicBrush = Brush.verticalGradient(
                listOf(
                    DriftWordColors.GoldHot,
                    DriftWordColors.GoldWarm,
                    DriftWordColors.GoldBase,
                    DriftWordColors.GoldDeep
                )
            )
            // The gradient brush colours the glyphs themselves, and the shadow sits 4 px right and
            // down with a 12 px blur.
            val titleStyle = TextStyle(
                brush = metallicBrush,
                fontSize = 52.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp,
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.8f),
                    offset = Offset(4f, 4f),
                    blurRadius = 12f
                ),
                textAlign = TextAlign.Center
            )
            // A title supplied by the caller replaces the default text and its style completely.
            if (title != null) title() else Text(
                text = "DRIFTWORD",
                modifier = Modifier.graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                },
                softWrap = false,
                style = titleStyle,
                onTextLayout = { layout ->
                    if (layout.size.width > 0) {
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))

            // A tap anywhere on the hex box calls onShowLeaderboard.
            HexBox(
                modifier = Modifier.clickable { onShowLeaderboard() },
                animation = boardAnimation,
                width = boardWidth
            ) {
                // derivedStateOf recomposes this content only when the provider flips between null
                // and non-null, not on every fraction change. It is remembered per provider
                // instance, so a new lambda gets a new derived state.
                val showTimerState = remember(timerFractionProvider) { derivedStateOf { timerFractionProvider() != null } }
                if (showTimerState.value) {
                    // The bar reads the provider itself, and any null it sees is drawn as 0.
                    SoloTimerBar(
                        fractionProvider = { timerFractionProvider() ?: 0f }
                    )
                } else {
                    // The message is shown whenever the timer provider returns null.
                    LeaderboardTickerText(
                        message = message,
                        isTrain = isTrain,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

// -----------------------------
// Live Footer
// -----------------------------
@Composable
fun DriftWordLiveFooter(
    playerName: String,
    flagCode: String,
    boardAnimation: BoardRenderAnimationState,
    onChangeName: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isBlank also treats a name made only of spaces as missing, which brings up the placeholder
    // and the pulse.
    val isMissing = playerName.isBlank()

    val infiniteTransition = rememberInfiniteTransition(label = "name_pulse")
    val scale = if (isMissing) {
        // The scale swings between 1 and 1.05 every 800 ms and then reverses, so one full pulse
        // takes 1.6 s.
        infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "scale"
        )
    } else {
        // A constant state lets both branches hand back a State<Float> that the graphicsLayer
        // reads the same way.
        remember { mutableStateOf(1f) }
    }

    val labelText = if (isMissing) "Enter Name" else playerName

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Name Hex Box (centered)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .graphicsLayer { scaleX = scale.value; scaleY = scale.value },
            contentAlignment = Alignment.TopStart
        ) {
            // With no width given, this HexBox sizes to its row and sits centred, and the outer
            // box's pulse scales it. A tap calls onChangeName.
            HexBox(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable { onChangeName() },
                animation = boardAnimation
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The lookup may return null, in which case a fixed fallback emoji string is
                    // shown instead.
                    val countryInfo = CountryData.getCountryByCode(flagCode)
                    val displayEmoji = countryInfo?.emoji ?: "\uD83C\uDFF3\uFE0F"

                    Text(text = displayEmoji, fontSize = 24.sp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = labelText,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // This trailing glyph sits beside the name; the tap is handled by the whole
                    // box, not by the glyph.
                    Text(
                        text = "✎",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
