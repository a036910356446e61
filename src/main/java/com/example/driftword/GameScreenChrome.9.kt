package com.example.driftword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Counts only entries that are five letters after trimming and uppercasing, so " crane" counts as
 * CRANE and "abc" is dropped.
 */
private fun getStats(dictionary: Dictionary, list: List<String>): Triple<Int, Int, Int> {
    val resolves = list.map { it.trim().uppercase() }.filter { it.length == 5 }
    val e = resolves.count { dictionary.rarityFor(it) == WordRarity.EASY }
    val m = resolves.count { dictionary.rarityFor(it) == WordRarity.MID }
    // UNKNOWN rarity is counted as hard, so the three totals cover every kept word.
    val h = resolves.count {
        val r = dictionary.rarityFor(it)
        r == WordRarity.HARD || r == WordRarity.UNKNOWN
    }
    return Triple(e, m, h)
}

@Composable
private fun RowScope.gameOverShareLabel(isShare: Boolean, isReply: Boolean, opponentName: String?) {
    val label = if (isShare) {
        "SHARE MATCH"
    } else if (isReply) {
        "REPLY TO ${opponentName ?: "OPPONENT"}".uppercase()
    } else {
        "SEND MATCH"
    }
    val font = 1.sp
    Text(text = label, fontWeight = FontWeight.Black, letterSpacing = font)
}

private fun reportFalse(callback: (Boolean) -> Unit) {
    callback(false)
}

private fun reportTrue(callback: (Boolean) -> Unit) {
    callback(true)
}

// Panel outline with cut corners, filled and stroked in gold, plus two accent bars.
private fun gameOverBorder(scope: CacheDrawScope): DrawResult {
    val chamfer = 48f
    val w = scope.size.width
    val h = scope.size.height
    // The path is built once per cache pass and reused on each draw. The 48px chamfer is fixed, so
    // corners overlap below 96px.
    val borderPath = Path().apply {
        var y = 0f
        moveTo(chamfer, y)
        lineTo(w - chamfer, y)
        lineTo(w, chamfer)
        y = h - chamfer
        lineTo(w, y)
        lineTo(w - chamfer, h)
        lineTo(chamfer, h)
        lineTo(0f, y)
        lineTo(0f, chamfer)
        close()
    }
    return scope.onDrawBehind {
        drawPath(borderPath, Color(0xFF0C254D))
        // The stroke is drawn after the fill so it stays visible.
        drawPath(
            borderPath,
            DriftWordColors.goldBase,
            style = Stroke(width = 2.dp.toPx(), join = StrokeJoin.Miter)
        )
        // The 70px bar is centred at width / 2 - 35.
        drawRect(
            DriftWordColors.goldBase.copy(alpha = 0.35f),
            topLeft = Offset((size.width / 2f) - 35f, 12f),
            size = Size(70f, 5f)
        )
        drawRect(
            DriftWordColors.goldBase.copy(alpha = 0.35f),
            topLeft = Offset((size.width / 2f) - 35f, size.height - 18f),
            size = Size(70f, 5f)
        )
    }
}
