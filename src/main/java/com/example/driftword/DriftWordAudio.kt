/*
 * Plays a game's looping music and short sound effects from static AudioTrack buffers, each
 * decoded from a raw WAV resource when the object is built. The music is written into two
 * identical tracks, and activeTrackIndex picks the audible one. updateMusic sets its volume from
 * an urgency value. When the play head drifts from the position that urgency implies,
 * performCrossfade starts the other track at that position and fades between the two.
 * finishMusicLoopWithTail lets the loop end and fades it out; while that tail runs, volume updates
 * and crossfades are ignored. Delayed tails, crossfades and the timer sweep are posted to the main
 * looper, and after release the play and update methods return early.
 */
package com.example.driftword

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

class DriftWordAudio(context: Context) {
    /**
     * Resource lookups and raw reads all go through this application context, so it is the only
     * context the object keeps.
     */
    private val appContext = context.applicationContext
    /**
     * Delayed tail starts, crossfades and the timer sweep are posted here, so their animators are
     * created on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A and B hold the same music, so one can keep playing while the other starts at a new
     * position. activeTrackIndex 0 selects A and 1 selects B.
     */
    private var musicTrackA: AudioTrack? = null
    private var musicTrackB: AudioTrack? = null
    private var snareTrack: AudioTrack? = null
    private var bassDrumTrack: AudioTrack? = null
    private var tomTomTrack: AudioTrack? = null
    /**
     * Built from the same resource names as tomTomTrack but kept as its own track, so note pitch
     * changes and timer looping never disturb a tom hit in progress.
     */
    private var noteTrack: AudioTrack? = null

    /**
     * Kept after decoding so createMusicTrack can fill both music tracks from one buffer.
     */
    private var musicPcm: ByteArray? = null
    /**
     * Loop length in frames. It stays 0 when no music decoded, and every loop-point change is then
     * skipped.
     */
    private var musicTotalFrames = 0
    private var musicFormat: AudioFormat? = null
    /**
     * Used as the divisor for head-to-seconds conversions, so it keeps this default until a WAV
     * supplies its own rate.
     */
    private var musicSampleRate = 44100

    private var activeTrackIndex = 0
    /**
     * While true, updateMusic leaves the current track's volume to the running crossfade and skips
     * its drift check.
     */
    private var isCrossfading = false
    private val scaleRatios = listOf(1.0f, 1.1225f, 1.2600f, 1.4983f, 1.6818f, 2.0f)
    private var loaded = false
    private var released = false
    private var isSystemPaused = false
    var isEnabled = true
    // The settings dialog's music volume, scaling every music level set below.
    var musicVolumeScale = 1.0f
    /**
     * Last level applied to the active music track; the tail fade scales down from this value.
     */
    private var musicVolume = 0.1f
    /**
     * Set for the whole of a tail, from the call until the fade ends or cancelAudioTail runs. It
     * blocks updateMusic and performCrossfade and makes a second finishMusicLoopWithTail call do
     * nothing.
     */
    private var audioTailActive = false
    private var tailRunnable: Runnable? = null
    private var tailFadeAnimator: ValueAnimator? = null

    init {
        loadSnare(); loadBassDrum(); loadTomTom(); loadNoteTrack(); loadMusicSystem()
        // Set only after every load finishes; updateMusic ignores calls before then.
        loaded = true
    }

    private fun loadMusicSystem() {
        val rid = resolveRawResourceId("test")
        if (rid != 0) {
            val bytes = appContext.resources.openRawResource(rid).use { it.readBytes() }
            val d = decodePcmWavTo16Bit(bytes) ?: return
            musicPcm = d.pcm16
            // Two bytes per sample times channels; a 176400-byte stereo buffer gives 44100 frames.
            musicTotalFrames = d.pcm16.size / (d.channelCount * 2)
            musicSampleRate = d.sampleRate
            val mask = if (d.channelCount == 1) 4 else 12
            musicFormat = AudioFormat.Builder().setSampleRate(d.sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask).build()
            musicTrackA = createMusicTrack()
            musicTrackB = createMusicTrack()
        }
    }

    private fun createMusicTrack(): AudioTrack? {
        val pcm = musicPcm ?: return null
        val fmt = musicFormat ?: return null
        // The buffer size equals the whole clip, and static mode needs all the data written, as on
        // the next line, before play.
        val track = AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(), fmt, pcm.size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        track.write(pcm, 0, pcm.size)
        return track
    }

    /**
     * Passing false resumes from the current head. The volume is reset to 0.10 times
     * musicVolumeScale until the next updateMusic call.
     */
    fun playMusicLoop(fromBeginning: Boolean = true) {
        if (released || isSystemPaused || !isEnabled) return
        cancelAudioTail()
        val track = if (activeTrackIndex == 0) musicTrackA else musicTrackB
        track?.let {
            if (fromBeginning) { it.stop(); it.playbackHeadPosition = 0 }
            // A loop count of -1 loops forever, which also undoes the single pass set by
            // finishMusicLoopWithTail.
            if (musicTotalFrames > 0) it.setLoopPoints(0, musicTotalFrames, -1)
            musicVolume = 0.10f * musicVolumeScale; it.setVolume(musicVolume); it.play()
        }
    }

    fun stopMusicLoop(resetPosition: Boolean = true) {
        if (released) return
        cancelAudioTail()
        // Both tracks are stopped or paused, because after a crossfade either one may be the one
        // playing.
        if (resetPosition) { musicTrackA?.stop(); musicTrackB?.stop() } else { musicTrackA?.pause(); musicTrackB?.pause() }
        isCrossfading = false
    }

    /**
     * Only pausing is done here. Clearing the flag resumes nothing, so the caller must restart
     * music through playMusicLoop.
     */
    fun setSystemPaused(paused: Boolean) {
        if (released) return
        isSystemPaused = paused
        if (paused) { musicTrackA?.pause(); musicTrackB?.pause(); snareTrack?.pause(); bassDrumTrack?.pause(); tomTomTrack?.pause(); noteTrack?.pause() }
    }

    /**
     * After tailMillis, the music fades over fadeMillis from musicVolume to zero. Both tracks are
     * then stopped and the tail state is cleared.
     */
    fun finishMusicLoopWithTail(tailMillis: Long = 0L, fadeMillis: Long = 450L) {
        if (released || audioTailActive) return
        audioTailActive = true; isCrossfading = false
        // Stop looping so the current pass plays out to its end
        try {
            if (musicTotalFrames > 0) {
                // A loop count of 0 lets the current pass run to its end rather than cutting it
                // off.
                // Loop points change only on a stopped or paused static track, so a playing one is
                // paused around the change.
                listOfNotNull(musicTrackA, musicTrackB).forEach { t ->
                    val playing = t.playState == AudioTrack.PLAYSTATE_PLAYING
                    if (playing) t.pause(); t.setLoopPoints(0, musicTotalFrames, 0); if (playing) t.play()
                }
            }
        } catch (e: IllegalStateException) {} catch (e: IllegalArgumentException) {}

        // Volume is startVol times the animated factor; from 0.6 at factor 0.5 it is 0.3.
        val finishRunnable = Runnable {
            if (released) return@Runnable
            tailFadeAnimator?.cancel()
            val startVol = musicVolume
            val fadeAnimator = ValueAnimator.ofFloat(1f, 0f)
            fadeAnimator.duration = fadeMillis
            fadeAnimator.addUpdateListener { a ->
                if (released) { fadeAnimator.cancel(); return@addUpdateListener }
                val f = a.animatedValue as Float; val vol = startVol * f
                musicTrackA?.setVolume(vol); musicTrackB?.setVolume(vol)
                if (f <= 0f) { musicTrackA?.stop(); musicTrackB?.stop(); audioTailActive = false; tailRunnable = null; tailFadeAnimator = null }
            }
            fadeAnimator.start(); tailFadeAnimator = fadeAnimator
        }
        tailRunnable = finishRunnable
        // A tail of zero or less starts the fade at once on the calling thread instead of through
        // the handler.
        if (tailMillis <= 0L) finishRunnable.run() else mainHandler.postDelayed(finishRunnable, tailMillis)
    }

    /**
     * Removes a pending tail start, stops a running fade and clears the flag. It leaves loop
     * points alone, and playMusicLoop restores them itself.
     */
    private fun cancelAudioTail() {
        tailRunnable?.let { mainHandler.removeCallbacks(it) }
        tailRunnable = null; tailFadeAnimator?.cancel(); tailFadeAnimator = null; audioTailActive = false
    }

    /**
     * Volume rises linearly with urgency, then is clamped and scaled: urgency 0.5 at scale 1 gives
     * 0.2 + 0.4 = 0.6. With isEnabled false the target is 0.
     */
    fun updateMusic(urgency: Float, forceSync: Boolean = false) {
        if (released || !loaded || audioTailActive) return
        val currentTrack = if (activeTrackIndex == 0) musicTrackA else musicTrackB
        val targetVol = if (isEnabled) (0.2f + urgency * 0.8f).coerceIn(0f, 1f) * musicVolumeScale else 0f
        musicVolume = targetVol
        if (!isCrossfading) currentTrack?.setVolume(musicVolume)
        if (forceSync && !isCrossfading) {
            val headSeconds = getMusicTrackSeconds()
            // Urgency maps to a fraction of the clip length. For 441000 frames at 44100 Hz and
            // urgency 0.5, the expected position is 5 s, and a head at 5.4 s exceeds the 0.3 s
            // limit and triggers a crossfade.
            val expectedSeconds = (if (musicSampleRate > 0) musicTotalFrames.toFloat() / musicSampleRate else 46.3f) * urgency
            if (abs(headSeconds - expectedSeconds) > 0.3f) { Log.d("DriftWordAudio", "SYNC_REQUIRED drift=${headSeconds - expectedSeconds}s urgency=$urgency"); performCrossfade(urgency, targetVol) }
        }
    }

    /**
     * Starts the idle track at the position urgency implies, silent, then fades it up to targetVol
     * while the old track fades down over 250 ms.
     */
    private fun performCrossfade(newUrgency: Float, targetVol: Float) {
        if (released || isCrossfading || audioTailActive) return
        val nextIndex = 1 - activeTrackIndex
        val nextTrack = if (nextIndex == 0) musicTrackA else musicTrackB
        val oldTrack = if (activeTrackIndex == 0) musicTrackA else musicTrackB

        val targetSeconds = (if (musicSampleRate > 0) musicTotalFrames.toFloat() / musicSampleRate else 46.3f) * newUrgency
        // With 441000 frames at 44100 Hz and urgency 0.5, the start is frame 220500, kept within
        // the clip's last frame.
        val startFrame = (targetSeconds * musicSampleRate).toInt().coerceIn(0, musicTotalFrames - 1)

        nextTrack?.let {
            it.stop(); it.playbackHeadPosition = startFrame
            if (musicTotalFrames > 0) it.setLoopPoints(0, musicTotalFrames, -1)
            it.setVolume(0f); it.play()
        }
        isCrossfading = true
        // Until the first animation frame, the old track keeps its level and the new one stays at
        // zero.
        mainHandler.post {
            val anim = ValueAnimator.ofFloat(0f, 1f); anim.duration = 250
            anim.addUpdateListener { va ->
                // stopMusicLoop clears isCrossfading, which ends a fade still running.
                if (released || !isCrossfading) { anim.cancel(); return@addUpdateListener }
                val f = va.animatedValue as Float
                nextTrack?.setVolume(targetVol * f); oldTrack?.setVolume(targetVol * (1f - f))
                // Only when the fade completes does the new track become active and the old one
                // stop.
                if (f >= 1f) { oldTrack?.stop(); activeTrackIndex = nextIndex; isCrossfading = false }
            }
            anim.start()
        }
    }

    fun getMusicTrackSeconds(): Float {
        if (released) return 0f
        val track = if (activeTrackIndex == 0) musicTrackA else musicTrackB
        // The head position is read as an unsigned 32-bit count, so a wrapped counter never gives
        // a negative time.
        val rawFrames = track?.playbackHeadPosition?.toLong()?.and(0xFFFFFFFFL) ?: 0L
        // Reduced modulo the loop length so the result is a position inside the clip: 500000
        // frames in a 441000-frame loop gives 59000, or about 1.34 s at 44100 Hz.
        val effectiveTotal = if (musicTotalFrames > 0) rawFrames % musicTotalFrames else rawFrames
        return effectiveTotal.toFloat() / musicSampleRate
    }

    fun playSelectionNote(stepIndex: Int, pitchMultiplier: Float = 1.0f, volumeScale: Float = 1.0f) {
        if (released || isSystemPaused || !isEnabled || noteTrack == null) return
        val soundTrack: AudioTrack = noteTrack!!
        // Out-of-range steps are clamped to the ends of scaleRatios, and -1 takes the first entry.
        val multiplier = if (stepIndex == -1) scaleRatios[0] else scaleRatios[stepIndex.coerceIn(0, scaleRatios.lastIndex)]
        val finalRate = multiplier * pitchMultiplier
        soundTrack.stop(); soundTrack.playbackHeadPosition = 0
        // Pitch comes from the playback rate: step 3 at 44100 Hz gives 44100 × 1.4983, truncated
        // to 66075.
        soundTrack.playbackRate = (soundTrack.sampleRate * finalRate).toInt(); soundTrack.setVolume(NOTE_MAX_VOLUME * volumeScale); soundTrack.play()
    }

    /**
     * Loops the note and sweeps its rate from 0.8 to 1.8 times the sample rate over durationMs,
     * then stops it.
     */
    fun playTimerFill(durationMs: Int) {
        if (released || isSystemPaused || !isEnabled || noteTrack == null) return
        val soundTrack: AudioTrack = noteTrack!!
        soundTrack.stop(); soundTrack.playbackHeadPosition = 0
        soundTrack.setLoopPoints(0, soundTrack.bufferSizeInFrames, -1); soundTrack.setVolume(0.30f)
        soundTrack.playbackRate = (soundTrack.sampleRate * 0.8f).toInt(); soundTrack.play()
        mainHandler.post {
            val animator = ValueAnimator.ofFloat(0.8f, 1.8f); animator.duration = durationMs.toLong()
            animator.addUpdateListener { a ->
                if (released || isSystemPaused) return@addUpdateListener
                val rateMultiplier = a.animatedValue as Float
                soundTrack.playbackRate = (soundTrack.sampleRate * rateMultiplier).toInt()
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Loop points are cleared so later one-shot notes from playSelectionNote play
                    // once.
                    if (!released) { soundTrack.stop(); soundTrack.setLoopPoints(0, 0, 0) }
                }
            })
            animator.start()
        }
    }

    fun playSnare(volumeScale: Float = 1.0f, pitchShift: Float = 1.0f) {
        if (released || isSystemPaused || !isEnabled || snareTrack == null) return
        val soundTrack: AudioTrack = snareTrack!!
        soundTrack.stop(); soundTrack.playbackHeadPosition = 0
        val targetRate = (soundTrack.sampleRate * pitchShift).toInt(); soundTrack.playbackRate = targetRate
        soundTrack.setVolume(DRUM_MAX_VOLUME * volumeScale); soundTrack.play()
    }

    fun playBassDrum(volumeScale: Float = 1.0f, pitchShift: Float = 1.0f) {
        if (released || isSystemPaused || !isEnabled || bassDrumTrack == null) return
        val soundTrack: AudioTrack = bassDrumTrack!!
        soundTrack.stop(); soundTrack.playbackHeadPosition = 0
        val targetRate = (soundTrack.sampleRate * pitchShift).toInt(); soundTrack.playbackRate = targetRate
        soundTrack.setVolume(DRUM_MAX_VOLUME * volumeScale); soundTrack.play()
    }

    fun playTomTom(volumeScale: Float = 1.0f, pitchShift: Float = 1.0f) {
        if (released || isSystemPaused || !isEnabled || tomTomTrack == null) return
        val soundTrack: AudioTrack = tomTomTrack!!
        soundTrack.stop(); soundTrack.playbackHeadPosition = 0
        // The tom plays at half the requested rate: a pitchShift of 1.25 at 44100 Hz gives 27562.
        val targetRate = (soundTrack.sampleRate * pitchShift * 0.5f).toInt(); soundTrack.playbackRate = targetRate
        soundTrack.setVolume(TOMTOM_MAX_VOLUME * volumeScale); soundTrack.play()
    }

    fun playWordSuccessFlourish(rarity: WordRarity, volumeScale: Float = 1.0f) {
        // MID and HARD raise the tom's pitch, and any other rarity plays it unshifted.
        val pitch = when (rarity) { WordRarity.MID -> 1.10f; WordRarity.HARD -> 1.25f; else -> 1.0f }
        playTomTom(volumeScale = volumeScale, pitchShift = pitch)
    }

    private fun loadSnare() { snareTrack = loadStaticTrack(SNARE_RAW_RESOURCE_NAMES) }
    private fun loadBassDrum() { bassDrumTrack = loadStaticTrack(BASSDRUM_RAW_RESOURCE_NAMES) }
    private fun loadTomTom() { tomTomTrack = loadStaticTrack(TOMTOM_RAW_RESOURCE_NAMES) }
    private fun loadNoteTrack() { noteTrack = loadStaticTrack(TOMTOM_RAW_RESOURCE_NAMES) }

    private fun loadStaticTrack(names: List<String>): AudioTrack? {
        // Names are tried in order, and the first with a nonzero resource id is used. If none
        // exists or decoding fails, the track stays null and its play method returns early.
        val rid = names.firstNotNullOfOrNull { n -> resolveRawResourceId(n).takeIf { it != 0 } } ?: return null
        val bytes = appContext.resources.openRawResource(rid).use { it.readBytes() }
        val d = decodePcmWavTo16Bit(bytes) ?: return null
        val mask = if (d.channelCount == 1) 4 else 12
        val fmt = AudioFormat.Builder().setSampleRate(d.sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask).build()
        val track = AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), fmt, d.pcm16.size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        track.write(d.pcm16, 0, d.pcm16.size); return track
    }

    private fun resolveRawResourceId(name: String): Int = appContext.resources.getIdentifier(name, "raw", appContext.packageName)

    private data class DecodedPcm(val sampleRate: Int, val channelCount: Int, val pcm16: ByteArray)

    // Walks the RIFF chunks of a PCM WAV file and returns its samples as 16-bit little-endian
    private fun decodePcmWavTo16Bit(bytes: ByteArray): DecodedPcm? {
        // Anything shorter than 44 bytes, or without the RIFF and WAVE tags, is rejected.
        if (bytes.size < 44 || ascii(bytes, 0, 4) != "RIFF" || ascii(bytes, 8, 4) != "WAVE") return null
        var off = 12; var fmt = 0; var ch = 0; var rate = 0; var bits = 0; var chunkStart = -1; var chunkLen = 0
        while (off + 8 <= bytes.size) {
            val id = ascii(bytes, off, 4); val size = littleEndianInt(bytes, off + 4); val body = off + 8
            // A negative size or a chunk that runs past the end stops the scan, and whatever was
            // found before it is still used.
            if (size < 0 || body + size > bytes.size) break
            // Channels, rate and bit depth are read at fixed offsets inside the fmt body. A later
            // data chunk replaces an earlier one.
            if (id == "fmt ") { fmt = littleEndianShort(bytes, body); ch = littleEndianShort(bytes, off + 10); rate = littleEndianInt(bytes, off + 12); bits = littleEndianShort(bytes, off + 22) }
            else if (id == "data") { chunkStart = body; chunkLen = size }
            // Odd-sized chunks are followed by one pad byte, which is skipped.
            off = body + size + (size and 1)
        }
        // Any format code other than 1, a missing fmt chunk or a missing data chunk yields null.
        if (fmt != 1 || chunkStart == -1) return null
        // 16-bit data is copied as is, and other depths are converted sample by sample.
        val pcm16 = if (bits == 16) bytes.copyOfRange(chunkStart, chunkStart + chunkLen) else convertTo16Bit(bytes, chunkStart, chunkLen, bits)
        return DecodedPcm(rate, ch, pcm16)
    }

    private fun convertTo16Bit(src: ByteArray, start: Int, size: Int, bps: Int): ByteArray {
        // Each source sample keeps its top 16 bits. 8-bit samples are unsigned, so 0x00 becomes
        // -32768 and 0xFF becomes 32512. For 24-bit, bytes 00 80 FF build -32768 with the sign
        // from the top byte, and shifting right by 8 gives -128. Depths not handled give silence.
        val samples = size / (bps / 8); val dst = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = when (bps) { 8 -> ((src[start + i].toInt() and 0xFF) - 128) shl 8; 24 -> { val p = start + i * 3; val raw = (src[p].toInt() and 0xFF) or ((src[p + 1].toInt() and 0xFF) shl 8) or (src[p + 2].toInt() shl 16); raw shr 8 }; 32 -> ByteBuffer.wrap(src, start + i * 4, 4).order(ByteOrder.LITTLE_ENDIAN).int shr 16; else -> 0 }
            // Each sample is written low byte first, matching the little-endian 16-bit encoding
            // given to AudioFormat.
            val s = v.toShort(); dst[i * 2] = (s.toInt() and 0xFF).toByte(); dst[i * 2 + 1] = ((s.toInt() shr 8) and 0xFF).toByte()
        }; return dst
    }

    private fun littleEndianShort(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    /**
     * Reads four bytes low to high; a top byte of 0x80 or more gives a negative Int, which the
     * chunk scan treats as invalid.
     */
    private fun littleEndianInt(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)
    private fun ascii(b: ByteArray, o: Int, l: Int) = String(b, o, l, Charsets.US_ASCII)

    fun release() {
        // stopMusicLoop runs before released is set, since it returns early once released. Pending
        // posts are dropped so no tail or crossfade starts on released tracks.
        stopMusicLoop(); released = true; mainHandler.removeCallbacksAndMessages(null)
        // Every track is released, and after this the tracks must not be used again.
        musicTrackA?.release(); musicTrackB?.release(); snareTrack?.release(); bassDrumTrack?.release(); tomTomTrack?.release(); noteTrack?.release()
    }
}

private const val DRUM_MAX_VOLUME = 0.9f
private const val NOTE_MAX_VOLUME = 0.75f
private const val TOMTOM_MAX_VOLUME = 0.85f
internal val SNARE_RAW_RESOURCE_NAMES = listOf("snare", "snare_hit")
internal val BASSDRUM_RAW_RESOURCE_NAMES = listOf("bassdrum", "kick")
internal val TOMTOM_RAW_RESOURCE_NAMES = listOf("tomtom", "tom")

@Composable
fun rememberDriftWordAudio(context: Context): DriftWordAudio {
    val appContext = context.applicationContext
    // Keyed on the application context, so recomposition reuses one instance and only a new key
    // builds another.
    val audio = remember(appContext) { DriftWordAudio(context.applicationContext) }

    DisposableEffect(audio) {
        // Leaving composition, or a key change that replaces the instance, releases every track
        // the instance holds.
        onDispose { audio.release() }
    }

    return audio
}
