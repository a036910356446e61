/*
 * Shows the Daily Drift result for one day and lets the player share it as an image. The
 * composable turns the UTC date key into a readable date and picks a status line from the player
 * count, where 0 and -1 are special states. On share, it passes score, percentile, count and the
 * formatted date to shareResultAsTrophyImage. That function draws a 1080x1350 PNG, writes it to
 * the cache, exposes it through a FileProvider and opens a share chooser. The screen and the image
 * each repeat the same player-count thresholds (below 20, 20 to 99, 100 and up), so a change to
 * one must be matched in the other.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null score means none was recorded. For players, 0 means the standing is still being
 * calculated and -1 means it could not be loaded; only then does the status text call onRetry.
 * Percentile is shown only when players is 20 or more.
 */
@Composable
fun DailyDriftResultsScreen(
    score: Int?,
    percentile: Int,
    players: Int,
    dateKey: String,
    flagCode: String,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    
    // Format date (dateKey is YYYY-MM-DD in UTC)
    val formattedDate = remember(dateKey) {
        // If the date key cannot be parsed, the raw key is shown unchanged (uppercased below), so
        // a bad key never breaks the screen.
        try {
            val utcFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            utcFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val date = utcFormat.parse(dateKey)
            
            val localFormat = java.text.SimpleDateFormat("MMMM d, yyyy", java.util.Locale.getDefault())
            localFormat.format(date!!)
        } catch (e: Exception) {
            dateKey
        }
    }

    // The order matters: the 0 and -1 checks must come before the below-20 check, because both
    // values are also below 20. For example, 5 players gives an early result with no percentile,
    // 50 gives a provisional Top line, and 150 gives the final Top line.
    val statusText = remember(percentile, players) {
        when {
            players == 0 -> "Calculating today's standing…"
            players == -1 -> "Standing unavailable — tap to retry"
            players < 20 -> "Early result — $players players"
            players in 20..99 -> "Provisional: Top $percentile% — $players players"
            else -> "Top $percentile% today — $players players"
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(DriftWordColors.Background), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An unknown flag code shows the white flag emoji instead of failing.
            Text(
                text = CountryData.getCountryByCode(flagCode)?.emoji ?: "🏳️",
                fontSize = 64.sp
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "DAILY DRIFT",
                color = DriftWordColors.GoldBase,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = formattedDate.uppercase(),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(48.dp))

            // Without a score, the fallback message uses 32sp rather than 84sp, and the WORDS
            // FOUND label below is left out.
            Text(
                text = score?.toString() ?: "No score recorded",
                color = Color.White,
                fontSize = if (score != null) 84.sp else 32.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            
            if (score != null) {
                Text(
                    text = "WORDS FOUND",
                    color = DriftWordColors.GoldBase,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(48.dp))

            // The text is red when the standing is unavailable, gray while calculating, and gold
            // otherwise. It becomes tappable only at -1, which is the one retry path on this
            // screen.
            Text(
                text = statusText.uppercase(),
                color = when {
                    players == -1 -> Color.Red.copy(alpha = 0.8f)
                    players == 0 -> Color.Gray
                    else -> DriftWordColors.GoldHot
                },
                fontSize = if (players > 0) 22.sp else 16.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable(enabled = players == -1) { onRetry() }
            )

            Spacer(modifier = Modifier.height(64.dp))

            // Share is guarded twice: the button is disabled when there is no score, and onClick
            // checks again so that score is smart-cast to a non-null Int.
            DriftWordActionButton(
                text = "SHARE RESULT",
                onClick = { 
                    if (score != null) {
                        shareResultAsTrophyImage(
                            context,
                            score,
                            percentile,
                            players,
                            formattedDate
                        )
                    }
                },
                true,
                enabled = score != null,
                modifier = Modifier.fillMaxWidth(0.7f)
            )
        }
    }
}

/**
 * Builds the whole image on the calling thread, which is the click handler here, then hands it to
 * the system share sheet.
 */
private fun shareResultAsTrophyImage(
    context: android.content.Context,
    score: Int,
    percentile: Int,
    players: Int,
    dateLabel: String
) {
    val width = 1080
    val height = 1350 // Portrait format
    val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    
    // Background
    canvas.drawColor(0xFF0F0F0F.toInt())
    
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    
    // Title
    paint.color = 0xFFFFD700.toInt() // Gold
    paint.textSize = 80f
    paint.textAlign = android.graphics.Paint.Align.CENTER
    paint.isFakeBoldText = true
    // Every text is centered at x = 540. The y values are baselines, laid out from the top of the
    // 1350-pixel canvas.
    canvas.drawText("DRIFTWORD", width / 2f, 200f, paint)
    
    // Daily Drift
    paint.color = 0xFFFFFFFF.toInt()
    paint.textSize = 50f
    // One Paint is reused for every line, so each block must reset color, size and bold; otherwise
    // the previous block's settings carry over.
    paint.isFakeBoldText = false
    canvas.drawText("DAILY DRIFT", width / 2f, 300f, paint)
    
    paint.color = 0xFFAAAAAA.toInt()
    paint.textSize = 40f
    canvas.drawText(dateLabel.uppercase(), width / 2f, 370f, paint)
    
    // Score
    paint.color = 0xFFFFFFFF.toInt()
    paint.textSize = 300f
    paint.isFakeBoldText = true
    canvas.drawText(score.toString(), width / 2f, 750f, paint)
    
    paint.color = 0xFFFFD700.toInt() // Gold
    paint.textSize = 60f
    paint.isFakeBoldText = true
    canvas.drawText("WORDS FOUND", width / 2f, 850f, paint)
    
    // Stats (percentile)
    if (players > 0) {
        val statusText = when {
            players < 20 -> "Early result — $players players"
            players in 20..99 -> "Provisional: Top $percentile% — $players players"
            else -> "Top $percentile% today — $players players"
        }
        
        paint.color = 0xFFFFA500.toInt() // Orange
        paint.textSize = 50f
        canvas.drawText(statusText.uppercase(), width / 2f, 1050f, paint)
    }
    
    // App Promo
    paint.color = 0xFF888888.toInt()
    paint.textSize = 35f
    paint.isFakeBoldText = false
    canvas.drawText("Download DriftWord on Android", width / 2f, 1250f, paint)
    
    // Save and Share
    val imageDir = java.io.File(context.cacheDir, "images")
    imageDir.mkdirs()
    // The fixed file name means each share overwrites the previous image in the cache.
    val file = java.io.File(imageDir, "daily_drift_trophy.png")
    val outputStream = java.io.FileOutputStream(file)
    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream)
    outputStream.flush()
    outputStream.close()
    
    // This authority must match a FileProvider declared in the manifest whose paths include the
    // cache images folder; otherwise getUriForFile throws.
    val imageUri = androidx.core.content.FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    
    // Unlike the image, the text has only two wordings. For example, 12 players gives "early
    // result among 12 players", and 300 players at 15% gives "top 15% out of 300 players"; the 20
    // to 99 range is not called provisional here.
    val shareText = if (players > 0) {
        val statusLine = if (players < 20) "early result among $players players" else "top $percentile% out of $players players"
        "I found $score words in today's DriftWord Daily Drift! That's an $statusLine. Can you beat me?"
    } else {
        "I found $score words in today's DriftWord Daily Drift! Can you beat me?"
    }

    val intent = android.content.Intent().apply {
        action = android.content.Intent.ACTION_SEND
        // The read grant lets the receiving app open the content URI without any storage
        // permission.
        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setDataAndType(imageUri, context.contentResolver.getType(imageUri))
        putExtra(android.content.Intent.EXTRA_STREAM, imageUri)
        putExtra(android.content.Intent.EXTRA_TEXT, shareText)
        type = "image/png"
    }
    // The chooser lets the user pick the target app each time instead of using a default handler.
    context.startActivity(android.content.Intent.createChooser(intent, "Share Trophy"))
}
