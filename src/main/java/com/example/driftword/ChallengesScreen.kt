/*
 * Renders the matches list: challenges are grouped by opponent into collapsible headers, and each
 * header expands into cards that show the score, outcome and actions for one match.
 * ChallengesScreen builds the groups and the per-group unplayed counts, finds the player's saved
 * replay for each challenge by comparing encoded data, and passes both to ChallengeItem. The only
 * state kept here is the set of expanded group keys and the challenge waiting for delete
 * confirmation. Every play, watch, reply, share and delete action goes up through callbacks.
 * OpponentHeader draws a group's row, and ChallengeItem picks the title, flags, status line and
 * buttons based on whether the challenge is a reply and whose name matches the player's.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless toward its caller: the lists and the random-match flag come in, and every user action
 * leaves through a callback. The caller must supply fresh lists for deletions or new replays to
 * show.
 */
@Composable
fun ChallengesScreen(
    challenges: List<Challenge>,
    replays: List<SavedReplay>,
    playerName: String = "",
    playerFlagCode: String = "",
    playerUid: String = "",
    randomMatchInProgress: Boolean = false,
    onRandomOpponent: () -> Unit,
    onBack: () -> Unit,
    onPlayChallenge: (Challenge) -> Unit,
    onWatchDuel: (Challenge, SavedReplay) -> Unit,
    onReplyChallenge: (SavedReplay) -> Unit,
    onShareDuel: (Challenge, SavedReplay) -> Unit,
    onDelete: (Challenge) -> Unit
) {
    // Holds the challenge whose delete dialog is open. Null means no dialog; the card's delete
    // action sets it, and every dialog button clears it again.
    var selectedChallenge by remember { mutableStateOf<Challenge?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DriftWordColors.Background)
            .padding(16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "MATCHES",
                color = DriftWordColors.GoldBase,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
        }

        Spacer(Modifier.height(12.dp))
        // Disabled while a random match is being searched for, so repeated taps cannot start a
        // second search; the label switches to the searching text at the same time.
        Button(
            onClick = onRandomOpponent,
            modifier = Modifier.fillMaxWidth(),
            enabled = !randomMatchInProgress,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DriftWordColors.GoldBase,
                contentColor = DriftWordColors.Background,
                disabledContainerColor = DriftWordColors.GoldDeep,
                disabledContentColor = Color.White.copy(alpha = 0.65f)
            )
        ) {
            Text(
                if (randomMatchInProgress) "FINDING OPPONENT..." else "RANDOM OPPONENT",
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
        }

        Spacer(Modifier.height(16.dp))

        // With no challenges, a centered message fills the remaining space instead of the list,
        // and the grouping below is never computed.
        if (challenges.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No challenges received yet!", color = Color.Gray)
            }
        } else {
            // Group challenges by opponent identity
            val opponentGroups = remember(challenges, playerUid) {
                // Matches are grouped by who they came from. A reply sent by someone else
                // (parentEncodedData set and challenger not the player, by uid or case-insensitive
                // name) is filed under its challenger. Everything else, including the player's own
                // replies coming back, is filed under the sender. One id seen with a different name
                // or flag stays one group, shown under the name and flag of its newest match.
                // Groups are sorted newest first by their latest timestamp. maxOf cannot throw
                // because groupBy never yields an empty group.
                challenges.groupBy {
                    // Name matching ignores case, so a challengerName of "ann" counts as the
                    // player "Ann". Either the uid or the name is enough to mark the reply as the
                    // player's own.
                    val isMyReply = (it.parentEncodedData != null) &&
                        (it.challengerId == playerUid || it.challengerName?.equals(playerName, ignoreCase = true) == true)
                    
                    val senderId = if (it.parentEncodedData != null && !isMyReply) it.challengerId else it.senderId
                    val senderName = if (it.parentEncodedData != null && !isMyReply) it.challengerName ?: "CHALLENGER" else it.senderName
                    
                    val senderFlag = if (it.parentEncodedData != null && !isMyReply) it.challengerFlagCode ?: "US" else it.senderFlagCode
                    
                    // An id wins over a name. Sender id "u7" gives "ID_u7", while a null or blank
                    // id with name "Kai" gives "NAME_Kai". Name keys keep case, so id-less "Kai"
                    // and "KAI" form separate groups.
                    val uniqueKey = if (senderId.isNullOrBlank()) "NAME_$senderName" else "ID_$senderId"
                    // The first groupBy keys on the whole triple, so one id seen under two names
                    // yields two parts. Regrouping on the key then merges them, and the triple of
                    // the part holding the newest timestamp becomes the group's identity.
                    Triple(uniqueKey, senderName, senderFlag)
                }.toList().groupBy { it.first.first }
                    .map { (_, parts) -> parts.maxBy { part -> part.second.maxOf { it.timestamp } }.first to parts.flatMap { it.second } }
                    .sortedByDescending { group -> group.second.maxOf { it.timestamp } }
            }

            // Starts empty, so every group is collapsed at first. It is not keyed on the
            // challenges, so open groups stay open when the list refreshes. A key whose group
            // disappeared just stays in the set unused.
            var expandedOpponentKeys by remember { mutableStateOf(emptySet<String>()) }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // Group keys and challenge ids are both used as LazyColumn item keys, and Compose
                // requires every key in one list to be unique.
                opponentGroups.forEach { (identity, matches) ->
                    val (key, name, flagCode) = identity
                    // Read while the list is built, so a toggle replaces the set, which recomposes
                    // this block and adds or drops that group's match items.
                    val isExpanded = expandedOpponentKeys.contains(key)
                    
                    // Count challenges that are neither replies nor played yet, for the header badge
                    val unplayedCount = matches.count { 
                        // For example, a group with three original challenges, one of which has a
                        // saved replay whose challengerData equals its encodedData, shows "2 NEW".
                        // Replies in the group never add to the count.
                        it.parentEncodedData == null && !replays.any { r -> 
                            (r.challengerData == it.encodedData) || (it.parentEncodedData != null && r.encodedData == it.parentEncodedData)
                        }
                    }

                    // The header is keyed by the group key, so its position stays stable when
                    // groups reorder because a newer match arrives.
                    item(key = key) {
                        OpponentHeader(
                            name = name,
                            avatarId = flagCode,
                            matchCount = matches.size,
                            unplayedCount = unplayedCount,
                            isExpanded = isExpanded,
                            onClick = {
                                expandedOpponentKeys = if (isExpanded) expandedOpponentKeys - key else expandedOpponentKeys + key
                            }
                        )
                    }

                    if (isExpanded) {
                        // Match cards are emitted only for expanded groups and keyed by challenge
                        // id. They keep the group's newest-first order only as far as groupBy kept
                        // the input order, because the flattened list is not sorted again.
                        items(matches, key = { it.id }) { challenge ->
                            // Our own replay against this challenge, if any
                            val relatedReplay = replays.find {
                                it.challengerData == challenge.encodedData ||
                                    (challenge.parentEncodedData != null && it.encodedData == challenge.parentEncodedData)
                            }

                            // Watch is dropped when no replay was found, and share fires only when
                            // relatedReplay is non-null, so both buttons can be tapped on an
                            // unplayed card without reaching the caller. Delete only opens the
                            // confirmation dialog.
                            ChallengeItem(
                                challenge = challenge,
                                myReplay = relatedReplay,
                                playerName = playerName,
                                playerFlagCode = playerFlagCode,
                                onPlay = { onPlayChallenge(challenge) },
                                onWatch = { r -> if (r != null) onWatchDuel(challenge, r) },
                                onReply = { r -> onReplyChallenge(r) },
                                onShare = { relatedReplay?.let { onShareDuel(challenge, it) } },
                                onDelete = { selectedChallenge = challenge }
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirm runs onDelete first and then clears the selection. Dismissing by tapping outside or
    // pressing CANCEL clears it without deleting.
    if (selectedChallenge != null) {
        AlertDialog(
            onDismissRequest = { selectedChallenge = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedChallenge?.let { onDelete(it) }
                    selectedChallenge = null
                }) {
                    Text("DELETE")
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedChallenge = null }) {
                    Text("CANCEL")
                }
            },
            title = { Text("Delete match?") },
            text = { Text("This match will be removed from your list.") }
        )
    }
}

/**
 * The whole rounded box is the tap target for expanding and collapsing. The label is singular only
 * for exactly one match: 1 gives "1 MATCH", and 0 or 3 give "0 MATCHES" or "3 MATCHES".
 */
@Composable
fun OpponentHeader(
    name: String,
    avatarId: String,
    matchCount: Int,
    unplayedCount: Int,
    isExpanded: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DriftWordColors.HexFill)
            .clickable { onClick() }
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DriftWordAvatarImage(avatarId = avatarId, modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(12.dp))
            // The weight lets the name column take all free width, pushing the badge and arrow to
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(name.uppercase(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("$matchCount ${if (matchCount == 1) "MATCH" else "MATCHES"}", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // The badge and its trailing spacer appear together only for a positive count, so the
            // arrow keeps the same gap from whatever comes before it.
            if (unplayedCount > 0) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(DriftWordColors.GoldHot)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "$unplayedCount NEW",
                        color = DriftWordColors.Background,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            Text(if (isExpanded) "▼" else "▶", color = DriftWordColors.GoldBase, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Derives everything from the challenge, the optional replay of the player and the player's name
 * and flag, then hands text, colors, avatars and buttons to UnifiedDriftWordCard.
 */
@Composable
fun ChallengeItem(
    challenge: Challenge,
    myReplay: SavedReplay?,
    playerName: String,
    playerFlagCode: String,
    onPlay: () -> Unit,
    onWatch: (SavedReplay?) -> Unit,
    onReply: (SavedReplay) -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit
) {
    // Created once per card and reused across recompositions. It formats the timestamp as epoch
    // milliseconds in the device's locale and default time zone.
    val dateFormat = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    val timeStr = dateFormat.format(Date(challenge.timestamp))
    
    // Metadata for Title: "Player 1 VS Player 2"
    val isReply = challenge.parentEncodedData != null
    // For a reply the challenger takes side A, shown as "CHALLENGER" when unnamed, and the sender
    // takes side B. For an original the sender is side A and the player is side B, shown as
    // "DRIFTER" when the name is blank.
    val nameA = (if (isReply) challenge.challengerName ?: "CHALLENGER" else challenge.senderName).uppercase()
    val nameB = (if (isReply) challenge.senderName else (if (playerName.isBlank()) "DRIFTER" else playerName)).uppercase()

    val titleText = "$nameA VS $nameB"
    
    // Flags
    val isMyReplyName = challenge.challengerName?.equals(playerName, ignoreCase = true) == true
    // Unlike the grouping on the screen, this checks only the name, not the uid, so a reply counts
    // as the player's only when challengerName matches playerName case-insensitively.
    val isMyReply = isReply && isMyReplyName
    
    val flagA = if (isMyReply) playerFlagCode else if (isReply) challenge.challengerFlagCode ?: "US" else challenge.senderFlagCode
    // An original always puts the player on side B, falling back to the default flag when none is
    // set. A reply sent by the player shows the player's flag; any other reply shows the sender's
    // flag.
    val flagB = when {
        !isReply -> playerFlagCode.ifBlank { CountryData.defaultFlagCode }
        challenge.senderName.equals(playerName, ignoreCase = true) -> playerFlagCode
        else -> challenge.senderFlagCode
    }
    
    // These defaults remain for an unplayed original, and for a reply that has no challengerScore
    // when no replay was found.
    var subText = "CHALLENGE WAITING"
    var subColor = DriftWordColors.GoldHot

    // UIDs are not displayed
    fun formatUID(id: String): String {
        return ""
    }

    val uidA = if (!isMyReply) formatUID(if (isReply) challenge.challengerId ?: "" else challenge.senderId ?: "") else ""
    val uidB = if (isReply && !challenge.senderName.equals(playerName, ignoreCase = true)) formatUID(challenge.senderId ?: "") else ""

    // For example, with challengerScore 14, score 12 and challenger ANN, the text is "14 VS 12,
    // ANN WON". If the player is ANN the color marks a win, if the player is the sender it is red,
    // and otherwise it is neutral gold.
    if (isReply && challenge.challengerScore != null) {
        // Reply format: "14 VS 12, NAME WON" (challenger score first)
        val cScore = challenge.challengerScore
        val mScore = challenge.score
        
        // Determine which side, if any, is the player
        val isMeChallenger = isMyReplyName
        val isMeSender = challenge.senderName.equals(playerName, ignoreCase = true)

        // The challenger check comes first, so if both names match the player, the player is
        // scored as the challenger.
        val myScore = if (isMeChallenger) cScore else if (isMeSender) mScore else null
        val opponentScore = if (isMeChallenger) mScore else if (isMeSender) cScore else null

        val resultDetail = if (cScore > mScore) "$nameA WON" else if (cScore < mScore) "$nameB WON" else "DRAW"
        subText = "$cScore VS $mScore, $resultDetail"
        
        val playerOutcome = if (myScore != null && opponentScore != null) {
            if (myScore > opponentScore) "WON" else if (myScore < opponentScore) "LOST" else "DRAW"
        } else {
            "NEUTRAL"
        }

        subColor = when (playerOutcome) {
            "WON" -> DriftWordColors.GoldHot
            "LOST" -> Color(0xFFFF4444)
            else -> DriftWordColors.GoldBase
        }
    } else if (myReplay != null) {
        // Standard completion: "(mScore) VS (cScore), YOU WON"
        val mScore = myReplay.score
        val cScore = challenge.score
        
        val scoreResult = when {
            mScore > cScore -> "WON"
            mScore < cScore -> "LOST"
            else -> "DRAW"
        }
        
        val resultDetail = if (scoreResult == "WON") "YOU WON" else if (scoreResult == "LOST") "YOU LOST" else "DRAW"
        
        subText = "$mScore VS $cScore, $resultDetail"
        
        subColor = when (scoreResult) {
            "WON" -> DriftWordColors.GoldHot
            "LOST" -> Color(0xFFFF4444)
            else -> DriftWordColors.GoldBase
        }
    }

    // This is true only for an original challenge the player has not yet played. It drives the
    // PLAY button, the gold names and the card's own tap (onClick).
    val parentPlayMissing = !isReply && myReplay == null

    // Declared as a RowScope lambda so the card can place these buttons in its own row. SHARE and
    // WATCH are always appended, and the spacer before SHARE is left out only when the player's
    // own reply shows no primary button.
    val actionsContent: @Composable RowScope.() -> Unit = {
        val replyTargetNormalized = remember(challenge, playerName) {
            // The reply target is the other party: for a reply the player sent, that is the
            // challenger, and otherwise the sender. An original always targets its sender.
            val rawName = if (isReply && challenge.challengerName != null) {
                if (challenge.senderName.equals(playerName, ignoreCase = true)) challenge.challengerName else challenge.senderName
            } else {
                challenge.senderName
            }
            rawName.uppercase()
        }

        // Show PLAY only while there is neither a reply nor a replay of ours
        if (parentPlayMissing) {
            DriftWordActionButton("PLAY", onPlay, isPrimary = true)
        } else {
            // It's played, show REPLY or WATCH/SHARE
            if (isMyReplyName) {
                // Already replied: WATCH and SHARE handled by global buttons below
            } else {
                // Needs to reply
                val replyAction = if (isReply) onPlay else { { onReply(myReplay!!) } }
                val replyLabel = "REPLY TO $replyTargetNormalized"
                DriftWordActionButton(replyLabel, replyAction, isPrimary = true)
            }
        }
        
        if (!(isMyReplyName && isReply)) Spacer(Modifier.width(8.dp))

        // GLOBAL BUTTONS ALWAYS PROPOSED
        DriftWordActionButton("SHARE", onShare, isPrimary = false)
        Spacer(Modifier.width(8.dp))
        DriftWordActionButton("WATCH", { onWatch(myReplay) }, isPrimary = false)
    }

    // The whole card is tappable only while the original is unplayed, and that tap starts play.
    // Otherwise null is passed, so taps do nothing beyond the buttons.
    UnifiedDriftWordCard(
        title = titleText,
        status = subText,
        statusColor = subColor,
        date = timeStr,
        onDelete = onDelete,
        avatarContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatars follow the title order, with flagA beside nameA on the left and
                // flagB beside nameB on the right.
                DriftWordAvatarImage(avatarId = flagA, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(4.dp))
                Text("VS", color = DriftWordColors.GoldBase.copy(alpha = 0.5f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(4.dp))
                DriftWordAvatarImage(avatarId = flagB, modifier = Modifier.size(32.dp))
            }
        },
        actions = actionsContent,
        onClick = if (parentPlayMissing) onPlay else null,
        titleContent = {
            Column {
                // Both name columns use weight with fill set to false, so long names share the row
                // and are cut with an ellipsis while short names take only their own width.
                Row(verticalAlignment = Alignment.Top) {
                    // NAME A
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            text = nameA,
                            color = if (parentPlayMissing) DriftWordColors.GoldBase else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The id line appears only when the formatted id is non-blank; the same
                        // applies to side B.
                        if (uidA.isNotBlank()) {
                            Text(uidA, color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    
                    // VS
                    Text(
                        " VS ", 
                        color = Color.White.copy(alpha = 0.5f), 
                        fontSize = 12.sp, 
                        fontWeight = FontWeight.Black, 
                        modifier = Modifier.padding(horizontal = 4.dp).padding(top = 2.dp)
                    )

                    // NAME B
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            text = nameB,
                            color = if (parentPlayMissing) DriftWordColors.GoldBase else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (uidB.isNotBlank()) {
                            Text(uidB, color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    )
}
