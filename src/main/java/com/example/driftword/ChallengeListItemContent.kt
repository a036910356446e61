/*
 * Renders one lazy-list row for the challenge at a given index, paired with the highest-scoring
 * saved replay that answers it or is its parent. Each action callback is bound to the row's
 * challenge and memoized, then passed to ChallengeItem. Delete only stores the challenge in the
 * shared challengeToDelete state.
 */
package com.example.driftword

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChallengeListItemContent(private val items: List<Challenge>, private val replays: List<SavedReplay>, private val playerName: String, private val playerFlagCode: String, private val onPlayChallenge: (Challenge) -> Unit, private val onWatchDuel: (Challenge, SavedReplay?) -> Unit, private val onReplyChallenge: (SavedReplay) -> Unit, private val onShareDuel: (Challenge, SavedReplay?) -> Unit, private val challengeToDelete: MutableState<Challenge?>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items, so the list must be sized from this same items list.
    val challenge = items[index]
    // Best-scoring replay that either answers this challenge or is the challenge's parent
    val replay = replays.filter { it.challengerData == (challenge.encodedData) || (challenge.parentEncodedData != null && it.encodedData == (challenge.parentEncodedData)) }.maxByOrNull { it.score }
    Box(modifier = Modifier.padding(start = 16.dp), contentAlignment = Alignment.TopStart) {
      // Keyed remember keeps each lambda's identity across recompositions until the callback or
      // bound challenge changes, so ChallengeItem receives stable parameters.
      val playChallenge = remember(onPlayChallenge, challenge) { { onPlayChallenge(challenge) } }
      val watchDuel = remember(onWatchDuel, challenge) { { it: SavedReplay? -> onWatchDuel(challenge, it) } }
      val replyChallenge = remember(onReplyChallenge) { { it: SavedReplay -> onReplyChallenge(it) } }
      // Also keyed on replay, because a better replay changes what is shared; replay is null when
      // none matched.
      val shareDuel = remember(onShareDuel, challenge, replay) { { onShareDuel(challenge, replay) } }
      val deleteChallenge = remember(challenge) { { challengeToDelete.value = challenge } }
      ChallengeItem(challenge, replay, playerName, playerFlagCode, playChallenge, watchDuel, replyChallenge, shareDuel, deleteChallenge)
    }
  }
}
