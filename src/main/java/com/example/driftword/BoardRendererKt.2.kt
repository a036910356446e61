package com.example.driftword

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// This part of the board renderer draws one hexagonal letter tile: its main label,
// an optional top and sub label, and a short fade when the label changes.
@Composable
fun HexLetter(
    label: String,
    radius: Dp,
    selected: Boolean,
    regenDelay: Int = 0,
    topLabel: String? = null,
    subLabel: String? = null,
    fontSizeMultiplier: Float = 1f,
    modifier: Modifier = Modifier
) {
    // E.g. radius 40.dp with multiplier 1 gives a 20.8.dp letter.
    val letterSize = radius * 0.52f * fontSizeMultiplier
    // toSp divides out the user font scale, so the letter stays tied to the tile radius.
    val baseFontSize = with(LocalDensity.current) { letterSize.toSp() }

    // Track displayed and target labels separately
    var displayedLabel by remember { mutableStateOf(label) }
    // Starts equal to label so the first effect run has nothing to animate.
    var targetLabel by remember { mutableStateOf(label) }
    val alphaAnim = remember { Animatable(1f) }

    // Keyed on label, so a new label cancels a run still waiting or fading, and the next run
    // starts its fade from whatever alpha was reached.
    LaunchedEffect(label) {
        // Skips the first composition, where both labels already match, so a tile appears without
        // fading.
        if (label == targetLabel) return@LaunchedEffect

        targetLabel = label
        
        // Wait for delay if specified
        if (regenDelay > 0) {
            // Milliseconds; zero or negative adds no wait before fading.
            delay(regenDelay.toLong())
        }

        // Fade out old label
        alphaAnim.animateTo(0f, tween(60, easing = FastOutSlowInEasing))
        
        // Update to new label
        displayedLabel = label

        // Fade in new label
        alphaAnim.animateTo(1f, tween(75, easing = FastOutSlowInEasing))
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.graphicsLayer { 
                // Reading alpha inside graphicsLayer applies each frame in the draw phase without
                // recomposing the texts.
                alpha = alphaAnim.value 
            },
            contentAlignment = Alignment.Center
        ) {
            // Negative spacing packs the small labels closer to the main letter.
            Column(
                verticalArrangement = Arrangement.spacedBy((-1).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Null leaves the row out; the small labels are 0.35 of the base size, e.g. 20sp
                // gives 7sp.
                if (topLabel != null) {
                    Text(
                        text = topLabel,
                        color = (if (selected) DriftWordColors.letterSelected else DriftWordColors.letter).copy(alpha = 0.9f),
                        fontSize = (baseFontSize.value * 0.35f).sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.6f),
                                offset = Offset(1f, 1f),
                                blurRadius = 2f
                            )
                        )
                    )
                }
                // Shows displayedLabel rather than label, so the old text stays until its fade-out
                // ends.
                Text(
                    text = displayedLabel,
                    color = if (selected) DriftWordColors.letterSelected else DriftWordColors.letter,
                    fontSize = baseFontSize,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        shadow = Shadow(
                            color = Color.Black.copy(alpha = 0.6f),
                            offset = Offset(2f, 2f),
                            blurRadius = 3f
                        )
                    )
                )
                if (subLabel != null) {
                    Text(
                        text = subLabel,
                        color = (if (selected) DriftWordColors.letterSelected else DriftWordColors.letter).copy(alpha = 0.85f),
                        fontSize = (baseFontSize.value * 0.35f).sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.6f),
                                offset = Offset(1f, 1f),
                                blurRadius = 2f
                            )
                        )
                    )
                }
            }
        }
    }
}
