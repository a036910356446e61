/*
 * Tests the daily mode against the GameServerStub, reusing AppUnderTest and stepUntil. playedToday
 * writes today's key and a result into settings, so opening the daily shows the results screen
 * instead of a board. The tests cover score submission and standing, a second visit on the same
 * day, retrying after a failed send, and sharing the trophy image through the FileProvider.
 */
package com.example.driftword

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.driftword.stub.GameServerStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app against the stand-in server (AppUnderTest and the clock stepping are in ChallengesTest.kt). */
@RunWith(RobolectricTestRunner::class)
class DailyDriftTest {
    private val app = AppUnderTest()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun playedToday(score: Int, percentile: Int, players: Int) {
        // Keyed by DailyDrift.todayKey(), so the app treats today's game as already played.
        DriftWordSettings.setDailyDriftLastDate(app.context, DailyDrift.todayKey())
        DriftWordSettings.setDailyDriftLastScore(app.context, score)
        DriftWordSettings.setDailyDriftLastPercentile(app.context, percentile)
        DriftWordSettings.setDailyDriftLastPlayers(app.context, players)
    }

    private fun openDailyDrift() {
        app.start(compose)
        // DAILY DRIFT asks for a name until the stored one (ANN) has loaded.
        compose.stepUntilShown("ANN")
        compose.onNodeWithText("DAILY\nDRIFT").performClick()
    }

    @Test
    fun dailyScoreReachesTheStandInAndItsStandingIsShown() {
        // Nineteen players scored 10 today; this player's run scores nothing.
        val sent = CountDownLatch(19)
        (1..19).forEach { DailyDriftApi.submitScore(DailyDrift.todayKey(), 10, "p$it", "FR") { sent.countDown() } }
        assertTrue(sent.await(20, TimeUnit.SECONDS))
        openDailyDrift()
        // The 19 submitted scores plus this player's run make 20 players.
        compose.stepUntilShown("Provisional: Top 5% — 20 players")
        // The run is stored under today's key with a score of 0.
        assertEquals(DailyDrift.todayKey() to 0, DriftWordSettings.getDailyDriftLastDate(app.context) to DriftWordSettings.getDailyDriftLastScore(app.context))
    }

    @Test
    fun secondVisitTheSameDayShowsTheResultsNotAGame() {
        playedToday(score = 3, percentile = 50, players = 30)
        openDailyDrift()
        compose.stepUntilShown("Provisional: Top 50% — 30 players")
        // No board cell exists, so no game was started.
        assertTrue(compose.onAllNodes(hasTestTag("cell_0_0")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun failedSendOffersRetryThatSucceedsOnceTheStandInAnswers() {
        // Zero percentile and players mean no standing is known yet. Stopping the server makes the
        // send fail.
        playedToday(score = 4, percentile = 0, players = 0)
        app.server.stop()
        openDailyDrift()
        compose.stepUntilShown("Standing unavailable — tap to retry")
        // A fresh stub has no scores, so after the retry only this player's score counts, giving 1
        // player.
        app.server = GameServerStub.start().also { it.pointAppHere() }
        compose.onNodeWithText("Standing unavailable — tap to retry", ignoreCase = true).performClick()
        compose.stepUntilShown("Early result — 1 players")
    }

    @Test
    fun shareResultSendsTheTrophyPngThroughTheFileProvider() {
        playedToday(score = 3, percentile = 50, players = 30)
        openDailyDrift()
        compose.stepUntilShown("SHARE RESULT")
        compose.onNodeWithText("SHARE RESULT").performClick()

        // The started activity is the chooser, and the ACTION_SEND intent sits inside it.
        val send = shadowOf(app.context as Application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val png = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.example.driftword.fileprovider", png.scheme to png.authority)
        assertEquals("daily_drift_trophy.png", png.lastPathSegment)
        // A PNG file begins with the byte 0x89 followed by "PNG", so bytes 1 to 3 of the cached
        // file must read PNG.
        assertEquals("PNG", String(java.io.File(app.context.cacheDir, "images/daily_drift_trophy.png").readBytes(), 1, 3))
    }
}
