/*
 * Plays one word on ModeGameScreen with a fixed seed and checks the sound and haptics it produces.
 * Robolectric's ShadowAudioTrack listener sees every audio write, and the view's shadow reports
 * the last haptic constant. A second test checks that turning sound off writes no audio at all.
 * The WAV test calls DriftWordAudio's private decoder by reflection on the raw resources and
 * compares its PCM with each file's bytes after a 44-byte header.
 */
package com.example.driftword

import android.content.ComponentName
import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class SoundAndHapticsTest {
    private val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // The compose rule's host activity is registered with the package manager first.
    private val registerHostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(registerHostActivity).around(rule)

    /**
     * Set from LocalView inside the composition, so it is ready only after setContent has run.
     */
    private lateinit var view: View

    // Plays the first legal word of a fixed-seed game by tapping its cells.
    private fun playFirstWord(soundEnabled: Boolean) {
        // The board from seed 1234 is rebuilt with createInitialGameSession to find the word to
        // tap, as in ModeGameScreenTest.
        DriftWordDictionaryAssets.attach(context)
        val dictionary = Dictionary.get()
        rule.mainClock.autoAdvance = false
        rule.setContent {
            view = LocalView.current
            ModeGameScreen(dictionary, PlayerIdentity("", "TESTER", "US"), explicitSeed = 1234L, soundEnabled = soundEnabled)
        }
        rule.mainClock.advanceTimeBy(500)
        findLegalWordsOnBoard(createInitialGameSession(dictionary, 1234L), dictionary).first().path.forEach { (row, column) ->
            rule.onNodeWithTag("cell_${row}_$column").performClick()
            rule.mainClock.advanceTimeByFrame()
        }
        rule.mainClock.advanceTimeBy(1000)
        // Idling the main looper for 100 ms runs work posted there before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A score of 1 confirms the word was accepted.
        rule.onNodeWithTag("score").assertTextEquals("1")
    }

    /**
     * The whole raw resource as bytes, header included.
     */
    private fun raw(id: Int) = context.resources.openRawResource(id).use { it.readBytes() }

    // The decoder is private to DriftWordAudio, so it is reached by reflection; returns its PCM.
    private fun decode(bytes: ByteArray): ByteArray? {
        val decode = DriftWordAudio::class.java.getDeclaredMethod("decodePcmWavTo16Bit", ByteArray::class.java)
        // Null from the decoder means the input was rejected. Otherwise the PCM is read through
        // the result's getPcm16 method.
        val decoded = decode.apply { isAccessible = true }.invoke(DriftWordAudio(context), bytes) ?: return null
        return decoded.javaClass.getDeclaredMethod("getPcm16").apply { isAccessible = true }.invoke(decoded) as ByteArray
    }

    @Test
    fun acceptedWordPlaysTheTomTomAndTheAcceptPattern() {
        // The listener adds one entry per write, so the list follows the order in which tracks
        // were written.
        val tracks = mutableListOf<AudioTrack>()
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> tracks += track }
        playFirstWord(soundEnabled = true)
        // Tracks are written as loaded: snare, bass drum, tom-tom, note, music A, music B.
        assertEquals(listOf(false, false, true, false, true, false), tracks.map { it.playState == AudioTrack.PLAYSTATE_PLAYING })
        // The last haptic the view performed must be CONFIRM.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(view).lastHapticFeedbackPerformed())
    }

    @Test
    fun soundOffWritesNothingToTheAudioTrack() {
        var written = 0
        // Counts every byte written to any track. With sound off the total must stay 0, so even
        // loading writes nothing.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> written += bytes.size }
        playFirstWord(soundEnabled = false)
        assertEquals(0, written)
    }

    @Test
    fun wavDecoderReadsTheShippedFilesAndRejectsOthers() {
        // 16-bit files come back as their data chunk; 8-bit samples are recentred into the high byte.
        listOf(R.raw.snare, R.raw.bassdrum, R.raw.tomtom, R.raw.test).map(::raw).forEach { wav ->
            assertArrayEquals(wav.copyOfRange(44, wav.size), decode(wav))
        }
        val hihat = raw(R.raw.hihat1)
        val pcm = decode(hihat)!!
        // For the 8-bit hi-hat, each unsigned sample minus 128 must equal the high byte of the
        // matching 16-bit sample. For example, a stored 200 becomes 72.
        assertArrayEquals(ByteArray(hihat.size - 44) { ((hihat[44 + it].toInt() and 0xFF) - 128).toByte() }, ByteArray(pcm.size / 2) { pcm[it * 2 + 1] })
        // 64 bytes of the letter x carry no RIFF header, so the decoder returns null.
        assertNull(decode(ByteArray(64) { 'x'.code.toByte() }))
    }
}
