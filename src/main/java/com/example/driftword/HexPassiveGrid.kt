/*
 * Draws a web of gold line segments across the whole area from the shared HexPathSystem.paths, and
 * can make them flash briefly. The board layout is either passed in or computed from the box's
 * constraints. Whenever the layout, size or density changes, HexPathSystem.initialize is rerun so
 * the stored paths match the current geometry. A flash animates a shared Animatable that the draw
 * block reads on every frame to set the lines' alpha, colour and stroke width.
 */
package com.example.driftword

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity

@Composable
    fun HexPassiveGrid(
        mode: PassiveGridMode,
        modifier: Modifier = Modifier,
        activeLayout: BoardLayout? = null,
        // A positive, changed flashToken triggers a flash of the path lines
        flashToken: Int = 0,
        flashAmount: Float = 0f
    ) {
        val density = LocalDensity.current

        // Flash intensity: snaps to 1 and fades back to 0 over a duration derived from flashAmount
        val rewardAlpha = remember { Animatable(0f) }
        LaunchedEffect(flashToken) {
            // The default token 0 causes no flash on first composition, and an unchanged token
            // does not relaunch the effect.
            if (flashToken <= 0) return@LaunchedEffect
            // For example, 0.8 gives 800 ms, 0.2 gives 200 which rises to 400, and 2.0 gives 2000
            // which is capped at 1200.
            val duration = (flashAmount * 1_000).toInt().coerceIn(400, 1200)
            rewardAlpha.snapTo(1f)
            rewardAlpha.animateTo(0f, tween(duration))
        }

        BoxWithConstraints(
            modifier = modifier.fillMaxSize()
        ) {
            // This is recomputed only when the size changes and is ignored whenever activeLayout
            // is given.
            val effectiveLayout = activeLayout ?: remember(maxWidth, maxHeight) {
                calculateBoardLayout(maxWidth, maxHeight)
            }

            // Drive the path building based on dynamic constraints & layout
            LaunchedEffect(effectiveLayout, maxWidth, maxHeight, density) {
                HexPathSystem.initialize(effectiveLayout, maxWidth, maxHeight, density)
            }

            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer()
                    .drawWithCache {
                        onDrawBehind {
                            // Reading the state here in the draw phase lets each animation frame
                            // redraw without recomposing.
                            val flashAlpha = rewardAlpha.value
                            // At flashAlpha 1 this gives alpha 0.70, a colour halfway to white and
                            // width 2.7; at 0 it gives 0.28, plain GoldBase and 1.2.
                            val pathAlpha = 0.28f + (flashAlpha * 0.42f)
                            val baseColor = if (flashAlpha > 0f) lerp(DriftWordColors.GoldBase, Color.White, 0.5f * flashAlpha) else DriftWordColors.GoldBase
                            val lineColor = baseColor.copy(alpha = pathAlpha)
                            val width = 1.2f + (flashAlpha * 1.5f)

                            for (path in HexPathSystem.paths) {
                                // A path with n points draws n−1 segments, and paths with fewer
                                // than two points are skipped.
                                if (path.points.size >= 2) {
                                    for (i in 0 until path.points.size - 1) {
                                        drawLine(
                                            color = lineColor,
                                            start = path.points[i],
                                            end = path.points[i + 1],
                                            strokeWidth = width
                                        )
                                    }
                                }
                            }
                        }
                    }
            ) {
                // Drawing happens in drawWithCache
            }
        }
    }
