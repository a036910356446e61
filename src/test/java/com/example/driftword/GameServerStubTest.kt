/*
 * Checks the app's daily-score, global-rank and random-match API objects end to end against a
 * GameServerStub running in this process. setUp starts a fresh stub and points the app at it, and
 * tearDown stops it, so no scores, players, waiting matches or stored results carry over from one
 * test to the next. The callback-style calls are wrapped in blocking helpers that wait on a latch,
 * and the suspend calls run inside runBlocking. The last test stops the server early and checks
 * that each API reports failure instead of throwing.
 */
package com.example.driftword

import android.os.Looper
import com.example.driftword.stub.GameServerStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game's own API objects talking to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GameServerStubTest {
    private lateinit var stub: GameServerStub

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        stub = GameServerStub.start()
        stub.pointAppHere()
    }

    @After
    fun tearDown() {
        stub.stop()
    }

    private fun submitDaily(date: String, score: Int, playerId: String): DriftResult? {
        // Blocks until the callback fires or 20 seconds pass. Unlike submitBest it never runs the
        // main looper, so it relies on the answer arriving without that. After a failed request
        // the callback is still expected to fire, with null.
        var result: DriftResult? = null
        val done = CountDownLatch(1)
        DailyDriftApi.submitScore(date, score, playerId, "NZ") { result = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result
    }

    // GlobalRankApi answers on the main looper, which the test has to run while it waits.
    private fun submitBest(playerId: String, name: String, score: Int): GlobalRankResult? {
        var result: GlobalRankResult? = null
        val done = CountDownLatch(1)
        GlobalRankApi.submitPersonalBest(playerId, name, "NZ", score) { result = it; done.countDown() }
        // The loop stops as soon as the latch opens. The sleep gives the request time between
        // idles, and after 20 seconds the count check below fails the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (done.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(0L, done.count)
        return result
    }

    @Test
    fun dailyScoreComesBackWithPlayersAndPercentile() {
        // The expected values are percentile, then player count, as the stub computes them. Ann
        // alone on the date gets 1*100/1 = 100. Bob's 200 is at or below only his own score of the
        // two, so 1*100/2 = 50. A new date starts an empty table, so Bob gets 100 again.
        assertEquals(DriftResult(100, 1), submitDaily("2025-01-02", 300, "ann"))
        assertEquals(DriftResult(50, 2), submitDaily("2025-01-02", 200, "bob"))
        assertEquals(DriftResult(100, 1), submitDaily("2025-01-03", 10, "bob"))
    }

    @Test
    fun bestScoreIsRankedListedAndKept() = runBlocking {
        // The fields run display name, best score, rank, player count and world record.
        assertEquals(GlobalRankResult("Ann", 500, 1, 1, 500), submitBest("ann", "Ann", 500))
        assertEquals(GlobalRankResult("Bob", 700, 1, 2, 700), submitBest("bob", "Bob", 700))
        // Ann's 400 under a new name keeps her best of 500 but takes the new name. With Bob's 700
        // above her she ranks 2 of 2, and 700 is the world record.
        assertEquals(GlobalRankResult("Ann2", 500, 2, 2, 700), submitBest("ann", "Ann2", 400))
        // Reading the rank back gives the same answer as the last submit, because the stub keeps
        // its state between requests.
        assertEquals(GlobalRankResult("Ann2", 500, 2, 2, 700), GlobalRankApi.loadRank("ann"))

        // Entries come ordered by best score, highest first.
        val top = GlobalRankApi.loadLeaderboard()!!
        assertEquals(2, top.players)
        assertEquals(700, top.worldRecord)
        assertEquals(
            listOf(
                GlobalLeaderboardEntry(1, "bob", "Bob", 700, "NZ"),
                GlobalLeaderboardEntry(2, "ann", "Ann2", 500, "NZ")
            ),
            top.entries
        )
    }

    @Test
    fun twoPlayersAreMatchedWithEachOthersPayloads() = runBlocking {
        // A second ask by the player already waiting only replaces its payload and keeps it
        // waiting, so both answers are null. Bob's ask then pairs with Ann and gets her payload at
        // once, and Ann collects Bob's payload on her next ask.
        assertNull(RandomMatchApi.findMatch("ann", "ann-payload").getOrThrow())
        assertNull(RandomMatchApi.findMatch("ann", "ann-payload").getOrThrow())
        assertEquals("ann-payload", RandomMatchApi.findMatch("bob", "bob-payload").getOrThrow())
        assertEquals("bob-payload", RandomMatchApi.findMatch("ann", "ann-payload").getOrThrow())
    }

    @Test
    fun submittedResultIsFetchedByItsRecipientUntilAcknowledged() = runBlocking {
        // Only Bob's fetch sees the result, so the first argument names the recipient.
        RandomMatchApi.submitResult("bob", "ann", "challenge", "response", "reciprocal").getOrThrow()
        assertTrue(RandomMatchApi.fetchResults("ann").getOrThrow().isEmpty())
        val fetched = RandomMatchApi.fetchResults("bob").getOrThrow().single()
        assertEquals("challenge", fetched.challengePayload)
        assertEquals("response", fetched.responsePayload)
        assertEquals("reciprocal", fetched.reciprocalChallengePayload)

        // Acknowledging the fetched id removes that result, so a later fetch is empty.
        RandomMatchApi.acknowledgeResults("bob", listOf(fetched.serverId)).getOrThrow()
        assertTrue(RandomMatchApi.fetchResults("bob").getOrThrow().isEmpty())
    }

    @Test
    fun stoppedServerGivesTheApisFailureResult() = runBlocking {
        // Once the server is stopped, each following request fails, and the APIs report this as
        // null or as a failed Result.
        stub.stop()
        assertNull(submitDaily("2025-01-02", 300, "ann"))
        assertNull(GlobalRankApi.loadRank("ann", 1))
        assertNull(GlobalRankApi.loadLeaderboard(1))
        assertTrue(RandomMatchApi.findMatch("ann", "payload").isFailure)
        assertTrue(RandomMatchApi.fetchResults("ann").isFailure)
    }
}
