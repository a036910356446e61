package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A titled, dated card with an optional avatar, delete control, title override and action row.
@Composable
fun UnifiedDriftWordCard(
    title: String,
    status: String,
    statusColor: Color = Color.White,
    date: String,
    onDelete: (() -> Unit)? = null,
    avatarContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    isHighlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null
) {
    // The highlighted card gets an opaque gradient. Other cards get a translucent black fill over
    // whatever lies behind them.
    val cardBg = if (isHighlighted) {
        Brush.verticalGradient(listOf(Color(0xFF2A3A50), Color(0xFF162436)))
    } else {
        SolidColor(Color(0x22000000))
    }

    // Order matters: clip comes before background and border so both follow the rounded corners.
    // Clickable comes before padding so the 14dp inset is part of the tap area.
    var cardMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(cardBg)
        .then(
            if (isHighlighted) Modifier.border(
                2.dp,
                Brush.verticalGradient(listOf(DriftWordColors.GoldHot, DriftWordColors.GoldBase)),
                RoundedCornerShape(12.dp)
            ) else Modifier
        )
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(14.dp)

    Column(
        modifier = cardMod,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight gives the text column only the width left after the delete box. A long title
            // then ellipsizes instead of pushing the box off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 12dp gap is added only with an avatar, so the title sits flush at the start
                // otherwise.
                if (avatarContent != null) {
                    avatarContent()
                    Spacer(modifier = Modifier.width(12.dp))
                }
                Column {
                    // A titleContent replaces this text entirely, so the uppercasing and gold
                    // highlight colour apply only to the default title.
                    val defaultTitle = @Composable {
                        Text(
                            text = title.uppercase(),
                            color = if (isHighlighted) DriftWordColors.GoldBase else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    (titleContent ?: defaultTitle)()

                    Spacer(modifier = Modifier.height(2.dp))
                    // With no overflow set, a long status is clipped at one line rather than
                    // ellipsized.
                    Text(
                        text = status,
                        color = statusColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(text = date, color = Color.Gray, fontSize = 11.sp, maxLines = 1)
                }
            }

            if (onDelete != null) {
                // Keeps one click lambda per onDelete reference, so the delete box gets the same
                // callback across recompositions until onDelete itself changes.
                val onDeleteStable = remember(onDelete) { { onDelete() } }
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDeleteStable),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "✕",
                        color = Color.Red.copy(alpha = 0.4f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        // This row is laid out even when actions is empty, so spacedBy still puts 10dp under the
        // header.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            actions()
        }
    }
}
