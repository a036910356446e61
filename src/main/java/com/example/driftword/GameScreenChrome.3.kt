package com.example.driftword

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact button with an uppercased label; primary buttons are gold with black text.
@Composable
fun DriftWordActionButton(
    text: String,
    onClick: () -> Unit,
    isPrimary: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Secondary buttons use black at alpha 0x33 (51/255, about 20%), so the surface behind them
    // shows through.
    val bg = if (isPrimary) DriftWordColors.goldBase else Color(0x33000000)
    val fg = if (isPrimary) Color.Black else DriftWordColors.letter

    // Disabled colours are copied from the same bg and fg, so a disabled button keeps its hue and
    // only fades.
    Button(
        onClick = onClick,
        modifier = modifier.height(30.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = fg,
            disabledContainerColor = bg.copy(alpha = 0.3f),
            disabledContentColor = fg.copy(alpha = 0.3f)
        ),
        contentPadding = PaddingValues(horizontal = 10.dp)
    ) {
        // Kotlin's uppercase() ignores the device locale, so labels are cased the same everywhere.
        Text(text.uppercase(), fontSize = 10.sp, fontWeight = if (isPrimary) FontWeight.Black else FontWeight.Bold, letterSpacing = 0.5.sp)
    }
}
