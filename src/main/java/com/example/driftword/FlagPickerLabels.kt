/*
 * Supplies the flag picker's search placeholder and the heading placed above suggested entries in
 * its lazy list. Both draw fixed text and keep no state.
 */
package com.example.driftword

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static Composable lambdas used by the flag picker (search placeholder
 * text and the list's "suggested" header item).
 */
internal object FlagPickerLabels {
    /**
     * White at 0.4 alpha draws the hint at 40% opacity. The example in parentheses shows that a
     * single letter works as a query.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
                Text(
                            text = "Search (e.g. 'W' for Wales)",
                            color = Color.White.copy(alpha = 0.4f),
                        )
            }
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, and
     * `{ ->` declares no parameters. The padding is 16dp at start and top, 4dp at bottom and none
     * at end. Together with 11sp Black weight and 1sp letter spacing, it gives the heading its own
     * spacing and look.
     */
    internal val suggestedHeader: @Composable LazyItemScope.() -> Unit =
            { ->
                Text(
                            text = "SUGGESTED",
                            modifier = Modifier.padding(
                                start = 16.dp,
                                top = 16.dp,
                                end = 0.dp,
                                bottom = 4.dp,
                            ),
                            color = DriftWordColors.GoldHot,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                        )
            }
}
