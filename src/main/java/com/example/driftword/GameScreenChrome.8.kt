package com.example.driftword

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Game-over panel: time-up title, duel scores or run summary, found-word list and action buttons.
@Composable
fun PlayerGameOverOverlay(
  wordsFound: Int,
  playedWords: List<String>,
  hintsUsed: Int,
  elapsedRealTimeSeconds: Float,
  dictionary: Dictionary,
  onPlayAgain: () -> Unit,
  onBack: () -> Unit,
  onShare: (Boolean) -> Unit,
  onWatchReplay: (() -> Unit)? = null,
  playerName: String = "",
  flagCode: String = "",
  isDuel: Boolean = false,
  isReplay: Boolean = false,
  isSpectator: Boolean = false,
  opponentScore: Int? = null,
  opponentName: String? = null,
  opponentFlagCode: String? = null,
  opponentWords: List<String>? = null,
  opponentHintsUsed: Int? = null,
  perWordBonusSeconds: Float = 12f,
  finalPressureMultiplier: Float? = null,
  boardLayout: BoardLayout? = null,
  modifier: Modifier = Modifier
) {
  // These counts are taken from the raw playedWords, not from the trimmed five-letter list built
  // below, so entries of any length or case reach getStats.
  val (easyCount, mediumCount, hardCount) = dictionary.getStats(playedWords)
  // This is null when opponentWords is absent. The duel columns then leave out the E/M/H and hints
  // rows for both sides, not just the opponent's.
  val opponentStats = opponentWords?.let { dictionary.getStats(it) }

  val completedWords = playedWords.map { it.trim().uppercase() }.filter { it.length == 5 }
  // Words are deduplicated after trimming and uppercasing, then listed alphabetically rather than
  // in play order. Bonus example with perWordBonusSeconds 12: a Zipf value of 4.5 gives 7.5s, a
  // value of 11 gives 1 and is lifted to 2s, and a negative value is capped at 12s. coerceIn
  // throws if perWordBonusSeconds is below 2.
  val uniqueWords = completedWords.distinct().sorted()
  // Each word with its time bonus, clamped between 2s and the per-word maximum
  val wordLines = uniqueWords.map { word ->
    val bonus = (perWordBonusSeconds - dictionary.zipfFrequencyFor(word))
      .coerceIn(2f, perWordBonusSeconds)
    "$word  +${bonus.formatOneDecimal()}s"
  }

  val accentLetter = DriftWordColors.letter

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(Color(0xF5061426)),
    contentAlignment = Alignment.Center
  ) {
    // Padding applied after verticalScroll sits inside the scrolled content, so it scrolls with
    // the text. The earlier 24dp paddings stay as a fixed outer margin.
    Column(
            modifier = Modifier
        .padding(horizontal = 24.dp)
        .padding(vertical = 24.dp)
        .fillMaxWidth()
        .drawWithCache {
          // The brush is built inside drawWithCache so it is reused across draws instead of being
          // recreated every frame.
          val panelBrush = Brush.verticalGradient(listOf(DriftWordColors.goldDeep.copy(alpha = 0.25f), Color.Black))
          onDrawBehind { drawRect(panelBrush) }
        }
        .clip(HexPanelShape(48f))
        .verticalScroll(rememberScrollState())
        .padding(24.dp, 38.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(
        "TIME UP", 
        style = MaterialTheme.typography.headlineMedium, 
        color = DriftWordColors.goldWarm, 
        fontWeight = FontWeight.Black, 
        letterSpacing = 2.sp, 
        textAlign = TextAlign.Center
      )

      // A duel with no opponentScore falls back to the solo summary. The REPLAY label and the
      // SHARE REPORT button still follow isDuel alone.
      if (isDuel && opponentScore != null) {
        // The winner is decided only by words found, and equal counts are a draw. The player's
        // name defaults to DRIFTER and the opponent's to OPPONENT.
        val resultText = if (wordsFound > opponentScore) {
          val playerResult = playerName.ifBlank { "DRIFTER" }.uppercase()
          "$playerResult WON!"
        } else if (wordsFound < opponentScore) {
          val oppName = opponentName ?: "OPPONENT"
          "$oppName WON!"
        } else {
          "IT'S A DRAW!"
        }
        // This must use the same comparisons as resultText so the colour matches the verdict
        // shown.
        val resultColor = if (wordsFound > opponentScore) {
          DriftWordColors.goldHot
        } else if (wordsFound < opponentScore) {
          Color(0xFFFF4444)
        } else {
          Color.White
        }

        Text(
          text = resultText,
          color = resultColor,
          fontSize = 32.sp,
          fontWeight = FontWeight.Black,
          textAlign = TextAlign.Center,
          style = TextStyle(
            shadow = Shadow(
              color = resultColor.copy(alpha = 0.5f),
              blurRadius = 16f
            )
          )
        )

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
          horizontalArrangement = Arrangement.SpaceEvenly,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // myPlayerName holds the opponent's name and otherPlayerName holds the local player's
          // name. The columns below choose between them by isReplay.
          val myPlayerName = opponentName ?: "OPPONENT"
          val otherPlayerName = playerName.ifBlank { "DRIFTER" }

          // Left column: the opponent in a live duel, the player in a replay.
          Column(
            verticalArrangement = Arrangement.Top, 
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            // In a replay the sides swap, putting the local player on the left and the opponent on
            // the right. A missing opponent flag falls back to "US".
            val p1Flag = if (isReplay) { flagCode } else { opponentFlagCode ?: "US" }
            DriftWordAvatarImage(
              flagCode = p1Flag,
              modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(4.dp))
            val p1Name = if (isReplay) { otherPlayerName } else { myPlayerName }
            Text(p1Name.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White.copy(alpha = 0.6f))
            Text(
              "${if (isReplay) { wordsFound } else { opponentScore }}", 
              fontSize = 42.sp, 
              fontWeight = FontWeight.Black, 
              color = Color.White
            )

            // In a replay this left column shows the local player's own counts and hints.
            if (opponentStats != null) {
              if (isReplay) {
                 Text("E:${easyCount} M:${mediumCount} H:${hardCount}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 Text("Hints: ${hintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
              } else {
                 Text("E:${opponentStats.first} M:${opponentStats.second} H:${opponentStats.third}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 // Opponent hints are shown only when known, while the local player's hints always
                 // show.
                 if (opponentHintsUsed != null) {
                   Text("Hints: ${opponentHintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
                 }
              }
            }
          }

          Text(
            "VS", 
            fontSize = 20.sp, 
            fontWeight = FontWeight.Black, 
            color = DriftWordColors.goldBase.copy(alpha = 0.4f)
          )

          // Right column: the player in a live duel, the opponent in a replay.
          Column(
            verticalArrangement = Arrangement.Top, 
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            // This mirrors the left column, so the two isReplay branches must stay opposite to
            // p1Flag, p1Name and the left score.
            val p2Flag = if (isReplay) { opponentFlagCode ?: "US" } else { flagCode }
            DriftWordAvatarImage(
              flagCode = p2Flag,
              modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(4.dp))
            val p2Name = if (isReplay) { opponentName ?: "OPPONENT" } else { playerName.ifBlank { "DRIFTER" } }
            Text(p2Name.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White.copy(alpha = 0.6f))
            Text(
              "${if (isReplay) { opponentScore } else { wordsFound }}", 
              fontSize = 42.sp, 
              fontWeight = FontWeight.Black, 
              color = Color.White
            )

            if (opponentStats != null) {
              if (isReplay) {
                 Text("E:${opponentStats.first} M:${opponentStats.second} H:${opponentStats.third}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 if (opponentHintsUsed != null) {
                   Text("Hints: ${opponentHintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
                 }
              } else {
                 Text("E:${easyCount} M:${mediumCount} H:${hardCount}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 Text("Hints: ${hintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
              }
            }
          }
        }
      } else {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x22000000), HexPanelShape(12f))
            .border(1.dp, DriftWordColors.goldBase.copy(alpha = 0.15f), HexPanelShape(12f))
            .padding(14.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          DriftWordAvatarImage(
            flagCode = flagCode,
            modifier = Modifier.size(64.dp)
          )
          Spacer(Modifier.height(4.dp))
          // The count shown is the passed wordsFound, not the number of words listed below, so the
          // two can differ.
          Text(
            "Words found: $wordsFound", 
            color = accentLetter, 
            fontWeight = FontWeight.Black, 
            textAlign = TextAlign.Center
          )
          Text(
            "Hints used: $hintsUsed", 
            color = accentLetter.copy(alpha = 0.85f), 
            fontSize = 13.sp, 
            fontWeight = FontWeight.Bold, 
            textAlign = TextAlign.Center
          )
          Text(
            "Run time: ${elapsedRealTimeSeconds.formatOneDecimal()}s", 
            textAlign = TextAlign.Center, 
            style = MaterialTheme.typography.bodyLarge.copy(
              brush = Brush.verticalGradient(listOf(DriftWordColors.goldWarm, DriftWordColors.goldBase, DriftWordColors.goldDeep)), 
              fontWeight = FontWeight.ExtraBold
            )
          )
          
          // This line is shown only when a multiplier is supplied.
          if (finalPressureMultiplier != null) {
            Text(
              "Time Pressure: ${finalPressureMultiplier.formatOneDecimal()}x", 
              color = DriftWordColors.goldWarm.copy(alpha = 0.85f), 
              fontSize = 13.sp, 
              fontWeight = FontWeight.Bold, 
              textAlign = TextAlign.Center
            )
          }
        }
      }

      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(110.dp)
          .background(Color(0x33000000), RoundedCornerShape(8.dp))
          .border(1.dp, DriftWordColors.goldBase.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
          .padding(8.dp),
        contentAlignment = Alignment.TopStart
      ) {
        // The fixed 110dp height bounds this inner scroll, which nested vertical scrolling inside
        // the panel's own verticalScroll requires. An empty list joins to "" and shows "No words
        // found".
        Text(
          text = wordLines.joinToString("\n").ifBlank { "No words found" },
          modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
          color = Color(0xFFEFE6C8).copy(alpha = 0.9f),
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium,
          textAlign = TextAlign.Center
        )
      }

      Spacer(Modifier.height(8.dp))

      // onShare(false) starts the replay share, and the SHARE REPORT button below passes true.
      Button(
        onClick = { onShare(false) },
        modifier = Modifier.fillMaxWidth().height(52.dp), 
        shape = HexPanelShape(12f), 
        colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.goldDeep, contentColor = Color.White),
        border = BorderStroke(1.dp, DriftWordColors.goldHot.copy(alpha = 0.3f))
      ) { 
        // Only a participating duel player sees the opponent's name on this label. Spectators and
        // solo runs see plain "REPLAY".
        val btnLabel = if (!isSpectator && isDuel) {
          val opp = opponentName ?: "OPPONENT"
          "REPLAY $opp"
        } else {
          "REPLAY"
        }
        Text(btnLabel, fontWeight = FontWeight.Black) 
      }

      Button(
        onClick = onPlayAgain,
        modifier = Modifier.fillMaxWidth().height(52.dp), 
        shape = HexPanelShape(12f), 
        colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.goldBase, contentColor = Color.White),
        border = BorderStroke(1.dp, DriftWordColors.goldWarm.copy(alpha = 0.3f))
      ) { Text("PLAY AGAIN", fontWeight = FontWeight.Black) }

      // This button is shown only when a replay callback is supplied.
      if (onWatchReplay != null) {
        Button(
          onClick = onWatchReplay,
          modifier = Modifier.fillMaxWidth().height(52.dp), 
          shape = HexPanelShape(12f), 
          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF324157), contentColor = Color.White.copy(alpha = 0.9f)),
          border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
        ) { Text("WATCH REPLAY", fontWeight = FontWeight.Black) }
      }

      // This button is offered only in duels, even when the solo summary is shown for lack of an
      // opponentScore.
      if (isDuel) {
        Button(
          onClick = { onShare(true) },
          modifier = Modifier.fillMaxWidth().height(52.dp), 
          shape = HexPanelShape(12f), 
          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A5BB1), contentColor = Color.White),
          border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f))
        ) { Text("SHARE REPORT", fontWeight = FontWeight.Black) }
      }
      
      Spacer(Modifier.height(16.dp))
    }
  }
}

@Composable
fun MessageOverlay(message: String, modifier: Modifier = Modifier) {
  Box(
    modifier = modifier
      .fillMaxWidth()
      .hexTile(12f)
      .padding(12.dp)
  ) {
    Text(message, color = DriftWordColors.letter, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
  }
}

@Composable
private fun GameOverStats(
  easyCount: Int,
  mediumCount: Int,
  hardCount: Int,
  hintsUsed: Int
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .drawHalo(cornerRadiusDp = 8f, blurRadiusDp = 4f, offsetDp = Pair(0f, 2f)) {
        undertone(alpha = 0.35f, blurRadiusDp = 0f)
        drawRect()
      }
      .background(Brush.horizontalGradient(listOf(DriftWordColors.goldDeep, DriftWordColors.goldBase)), RoundedCornerShape(8.dp))
      .padding(8.dp),
    horizontalArrangement = Arrangement.SpaceEvenly,
    verticalAlignment = Alignment.CenterVertically
  ) {
    StatItem("E", easyCount)
    StatItem("M", mediumCount)
    StatItem("H", hardCount)
    StatItem("LESS HINTS", hintsUsed)
  }
}
