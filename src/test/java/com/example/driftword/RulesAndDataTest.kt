/*
 * Checks the game's rules and data layers directly, without a UI. It covers the shipped dictionary
 * and its rarity grades, judging and committing submissions on a seeded session, the replay packet
 * codec, drag selection across the hex grid, and the replay and challenge stores. setUp attaches
 * the application context to the dictionary assets before calling Dictionary.get(), so every test
 * starts with a loaded dictionary. The store test first empties both stores, because its
 * assertions count and order what they hold.
 */
package com.example.driftword

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesAndDataTest {
    private lateinit var context: Context
    private lateinit var dictionary: Dictionary

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        DriftWordDictionaryAssets.attach(context)
        dictionary = Dictionary.get()
    }

    @Test
    fun dictionaryLoadsTheShippedListAndRatesWords() {
        // More than 4000 accepted words shows that the shipped list was loaded.
        assertTrue(dictionary.acceptanceWords.size > 4000)
        // A lower-case word is accepted, while HOUSES and the nonsense QXZQX are not.
        assertTrue(dictionary.isValid("house"))
        assertTrue(!dictionary.isValid("HOUSES") && !dictionary.isValid("QXZQX"))
        // ABOUT is graded EASY and ZEBRA MID. A word missing from the list is graded UNKNOWN
        // rather than causing an error.
        assertEquals(WordRarity.EASY, dictionary.rarityFor("ABOUT"))
        assertEquals(WordRarity.MID, dictionary.rarityFor("ZEBRA"))
        assertEquals(WordRarity.UNKNOWN, dictionary.rarityFor("QXZQX"))
    }

    @Test
    fun committedWordsScoreAndRefillTheBoardFromANewSeed() {
        // A fixed seed gives the same opening board on every run.
        var session = createInitialGameSession(dictionary, initialSeed = 1234L)
        // Two rounds check that committing also works on a board that has already been refilled.
        repeat(2) {
            val word = findLegalWordsOnBoard(session, dictionary).first()
            val path = word.path.map { (row, column) -> HexCellModel(row, column, session.boardRows[row][column].toString()) }
            assertEquals(SubmissionState.ACCEPTED, evaluateSubmissionState(path, dictionary, emptySet()))
            val next = commitAcceptedSubmission(session, path, dictionary).nextSession
            // Each commit adds one successful word and moves to a new seed, and the refilled board
            // differs from the one before.
            assertEquals(session.successfulWords + 1, next.successfulWords)
            assertNotEquals(session.boardRows, next.boardRows)
            assertNotEquals(session.currentSeed, next.currentSeed)
            session = next
        }
        // Five Q cells across row 0 spell no word, so the path is rejected.
        val illegal = (0..4).map { column -> HexCellModel(0, column, "Q") }
        assertEquals(SubmissionState.REJECTED, evaluateSubmissionState(illegal, dictionary, emptySet()))
    }

    @Test
    fun replayRoundTripsAndRejectsAWrongDictionaryOrABrokenPacket() {
        // After decoding, only the path indexes and timestamps of these events are compared.
        val events = listOf(ReplayEvent.Word(10, 0, 3, false), ReplayEvent.Word(300, 0, 7, true))
        val playerId = "123e4567-e89b-12d3-a456-426614174000"
        // Encodes seed 99 with the dictionary fingerprint, the events, the player's name, id and
        // flag, and a score of 420.
        val encoded = DriftWordReplayProtocol.encodeReplay(99L, dictionary.fingerprint, events, "Ann", playerId, "GB", 420)
        val decoded = DriftWordReplayProtocol.decodeReplay(encoded, dictionary.fingerprint)
        val replay = (decoded as DriftWordReplayProtocol.DecodeResult.Success).replay
        assertEquals(99L, replay.initialSeed)
        assertEquals(events.map { it.pathIndex to it.timestampUnits }, replay.events.map { (it as ReplayEvent.Word).pathIndex to it.timestampUnits })
        assertEquals(listOf("Ann", playerId, "GB", "420"), listOf(replay.playerName, replay.playerId, replay.flagCode, replay.score.toString()))
        // Flipping the lowest bit of the fingerprint is enough for decoding to refuse the packet.
        val wrongDictionary = DriftWordReplayProtocol.decodeReplay(encoded, dictionary.fingerprint xor 1)
        assertTrue(wrongDictionary is DriftWordReplayProtocol.DecodeResult.Failure)
        // Changing the single character at index 20 must give a Failure from decoding, not an
        // exception.
        val broken = encoded.substring(0, 20) + (if (encoded[20] == 'A') 'B' else 'A') + encoded.substring(21)
        assertTrue(DriftWordReplayProtocol.decodeReplay(broken, dictionary.fingerprint) is DriftWordReplayProtocol.DecodeResult.Failure)
        // extractPacket pulls the packet out of the c query parameter of a share link.
        assertEquals(encoded, DriftWordReplayProtocol.extractPacket("https://share.example/DW?c=$encoded"))
        // Version, intent and fingerprint with a matching checksum, but no seed: refused, not thrown.
        val short = byteArrayOf(8, 0, (dictionary.fingerprint shr 8).toByte(), dictionary.fingerprint.toByte())
        val crc = DriftWordReplayProtocol.calculateCRC16(short)
        // The CRC-16 of those four bytes is appended high byte first. Each byte is then XORed with
        // 0xAC before URL-safe Base64 encoding without line breaks.
        val scrambled = (short + byteArrayOf((crc shr 8).toByte(), crc.toByte())).map { (it.toInt() xor 0xAC).toByte() }.toByteArray()
        val shortPacket = Base64.encodeToString(scrambled, Base64.URL_SAFE or Base64.NO_WRAP)
        assertTrue(DriftWordReplayProtocol.decodeReplay(shortPacket, dictionary.fingerprint) is DriftWordReplayProtocol.DecodeResult.Failure)
    }

    @Test
    fun dragPastACellFillsItWithTheStraightestStep() {
        // A 5 by 5 grid of cells that all hold A, so only the geometry decides the step.
        val cells = (0..4).flatMap { row -> (0..4).map { column -> HexCellModel(row, column, "A") } }
        val path = mutableListOf(HexCellModel(2, 0, "A"))
        // Dragging from (2,0) to (2,2) skips (2,1). The strict drag inserts that cell, giving a
        // three-cell path.
        assertEquals(SelectionChange.ADDED, applyDragSelectionStrict(path, HexCellModel(2, 2, "A"), cells))
        assertEquals(listOf(2 to 0, 2 to 1, 2 to 2), path.map { it.row to it.column })
    }

    @Test
    fun storesKeepDedupeMarkAndDeleteDistinctEntries() {
        // Both stores are emptied first, so the counts and order below start from nothing.
        ReplayStore.clearAll(context, clearBest = true, clearDuels = true)
        ChallengeStore.loadAllChallenges(context).forEach { ChallengeStore.deleteChallenge(context, it.id) }
        // Two packets of the same length that differ only in score.
        val first = DriftWordReplayProtocol.encodeReplay(5L, dictionary.fingerprint, emptyList(), "Ann", score = 10)
        val second = DriftWordReplayProtocol.encodeReplay(5L, dictionary.fingerprint, emptyList(), "Ann", score = 20)
        ReplayStore.saveReplay(context, 10, first, "GB", 5L)
        ReplayStore.saveReplay(context, 20, second, "GB", 5L)
        // Saving the same packet twice keeps one copy, and loading lists the higher score first:
        // 20, then 10.
        ReplayStore.saveReplay(context, 20, second, "GB", 5L)
        assertEquals(listOf(20, 10), ReplayStore.loadAllReplays(context).map { it.score })
        // Deleting the first entry, the 20, leaves only the first packet.
        ReplayStore.deleteReplay(context, ReplayStore.loadAllReplays(context).first().id)
        assertEquals(listOf(first), ReplayStore.loadAllReplays(context).map { it.encodedData })

        // saveChallenge returns true when it stores an entry and false for a repeat of Bob's same
        // packet.
        assertTrue(ChallengeStore.saveChallenge(context, "Ann", "GB", 10, first))
        assertTrue(ChallengeStore.saveChallenge(context, "Bob", "IE", 20, second))
        assertTrue(!ChallengeStore.saveChallenge(context, "Bob", "IE", 20, second))
        // Bob's challenge is listed first, ahead of Ann's.
        val bobs = ChallengeStore.loadAllChallenges(context).first()
        ChallengeStore.markAsPlayed(context, bobs.id)
        // Marking changes only Bob's status to PLAYED; Ann's stays NEW.
        assertEquals(listOf(ChallengeStatus.PLAYED, ChallengeStatus.NEW), ChallengeStore.loadAllChallenges(context).map { it.status })
        ChallengeStore.deleteChallenge(context, bobs.id)
        assertEquals(listOf("Ann"), ChallengeStore.loadAllChallenges(context).map { it.senderName })
    }
}
