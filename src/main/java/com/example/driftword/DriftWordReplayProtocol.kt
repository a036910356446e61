/*
 * Packs a word-game replay into a compact, URL-safe text token, reads it back, and replays it
 * against a dictionary to build reports and statistics. encodeReplay writes a big-endian version-8
 * packet: a header, identity fields and delta-timed word events. It then appends a CRC-16 over
 * those bytes, XOR-scrambles everything and Base64-encodes the result. decodeReplay undoes these
 * steps in reverse order, checks the CRC before reading any field, and accepts the layouts of
 * versions 3 through 8. extractPacket pulls the token out of pasted share text, and getReplayStats
 * rebuilds the game session from the seed and advances it one word at a time.
 */
package com.example.driftword

import android.net.Uri
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object DriftWordReplayProtocol {

    /**
     * Failure carries a short human-readable reason; callers branch on the subtype.
     */
    sealed class DecodeResult {
        data class Success(val replay: DecodedReplay) : DecodeResult()
        data class Failure(val error: String) : DecodeResult()
    }

    // scramble: XOR with 0xAC (10101100)
    // CRC: Poly 0x1021 (CRC-16-CCITT)

    enum class ReplayIntent(val value: Byte) {
        CHALLENGE(0x01),
        RESPONSE(0x02),
        SPECTATOR(0x03);

        companion object {
            /**
             * A byte that matches no declared intent, such as 0x07, falls back to CHALLENGE rather
             * than failing the decode.
             */
            fun fromByte(value: Byte): ReplayIntent {
                return values().find { it.value == value } ?: CHALLENGE
            }
        }
    }

    /**
     * The defaults let packets from older versions, which lack identity fields, still produce a
     * complete value.
     */
    data class DecodedReplay(
        val initialSeed: Long,
        val events: List<ReplayEvent>,
        val playerName: String = "",
        val playerId: String = "",
        val flagCode: String = "",
        val score: Int = 0,
        val intent: ReplayIntent = ReplayIntent.CHALLENGE
    )

    /**
     * Throws IllegalArgumentException when a word event's pathIndex is outside 0..255. Non-word
     * events are dropped, so they do not survive a round trip.
     */
    fun encodeReplay(
        initialSeed: Long,
        dictionaryFingerprint: Int,
        events: List<ReplayEvent>,
        playerName: String = "",
        playerId: String = "",
        flagCode: String = "",
        score: Int = 0,
        intent: ReplayIntent = ReplayIntent.CHALLENGE
    ): String {
        // Only word events are encoded
        val wordEvents = events.filterIsInstance<ReplayEvent.Word>()
        
        /**
         * take(24) caps characters, not bytes: 24 four-byte UTF-8 characters give 96 bytes, which
         * still fits the one-byte length field written below.
         */
        val nameBytes = playerName.take(24).toByteArray(Charsets.UTF_8)
        /**
         * The flag is trimmed and uppercased before truncation, and the decoder applies the same
         * normalization.
         */
        val normalizedFlag = flagCode.trim().uppercase()
        val flagBytes = normalizedFlag.take(16).toByteArray(Charsets.UTF_8)
        
        /**
         * A playerId that is not a UUID string, including an empty one, is stored as 16 zero
         * bytes, which the decoder turns back into an empty id.
         */
        val idBytes = try {
            val uuid = UUID.fromString(playerId)
            val idb = ByteBuffer.allocate(16)
            idb.putLong(uuid.mostSignificantBits)
            idb.putLong(uuid.leastSignificantBits)
            idb.array()
        } catch (e: Exception) {
            ByteArray(16)
        }

        // Calculate maximum size
        val estimatedSize = 1 + // version
                1 + // intent
                2 + // fingerprint
                8 + // seed
                2 + // eventCountTotal
                2 + // score
                16 + // playerId
                1 + // flagLen
                1 + // nameLen
                flagBytes.size +
                nameBytes.size +
                (wordEvents.size * 5) + // pathIndex(1) + flags(1) + time (up to 3)
                2    // CRC

        /**
         * Sized for the worst case of 5 bytes per event, where the time is escaped. With 34 fixed
         * header bytes, a 3-event replay with a 5-byte name and a 2-byte flag allocates
         * 34+2+5+15+2 = 58 bytes. Only the written prefix is kept later.
         */
        val buffer = ByteBuffer.allocate(estimatedSize).apply {
            order(ByteOrder.BIG_ENDIAN)
        }

        // 1. Header
        buffer.put(8.toByte()) // version 8
        buffer.put(intent.value)
        /**
         * Only the low 16 bits of the fingerprint are stored, and decodeReplay compares them as an
         * unsigned value against the expected fingerprint.
         */
        buffer.putShort(dictionaryFingerprint.toShort())
        buffer.putLong(initialSeed)
        /**
         * The count covers word events only, matching the loop below.
         */
        buffer.putShort(wordEvents.size.toShort())
        /**
         * The score is stored in 16 bits and read back unsigned, so values 0..65535 round-trip.
         */
        buffer.putShort(score.toShort())
        buffer.put(idBytes)
        /**
         * Both lengths come before their bytes so the decoder can bounds-check before reading; in
         * this layout the flag comes before the name.
         */
        buffer.put(flagBytes.size.toByte())
        buffer.put(nameBytes.size.toByte())
        buffer.put(flagBytes)
        buffer.put(nameBytes)

        // 2. Events
        var prevTime = 0
        /**
         * Timestamps are delta-encoded against the previous word event, starting from 0.
         */
        for (event in wordEvents) {
            require(event.pathIndex in 0..255) { "Invalid pathIndex: ${event.pathIndex}" }
            
            // pathIndex (1 byte)
            buffer.put(event.pathIndex.toByte())
            
            // flags (1 byte): 1 = wasHinted
            buffer.put((if (event.wasHinted) 1 else 0).toByte())
            
            // timeOffset (1 byte, or 0xFF followed by a 2-byte value)
            val deltaTime = event.timestampUnits - prevTime
            // One-byte deltas cover 0..254, and 255 is kept as the escape marker. So a delta of
            // 300 is written as FF 01 2C, while a delta of 40 is the single byte 28.
            if (deltaTime < 0 || deltaTime >= 255) {
                buffer.put(255.toByte())
                buffer.putShort(deltaTime.toShort())
            } else {
                buffer.put(deltaTime.toByte())
            }
            prevTime = event.timestampUnits
        }

        // 3. CRC
        val dataForCrc = buffer.array().sliceArray(0 until buffer.position())
        /**
         * The CRC covers the unscrambled header and events. Because it is written before
         * scrambling, the decoder must descramble first and then verify.
         */
        val crc = calculateCRC16(dataForCrc)
        buffer.putShort(crc.toShort())

        // 4. Scramble
        val result = buffer.array().sliceArray(0 until buffer.position())
        /**
         * XOR is its own inverse, so this same routine scrambles here and descrambles in
         * decodeReplay; it also covers the two CRC bytes.
         */
        applyScramble(result)

        /**
         * The URL-safe alphabet with no padding or line breaks lets the token sit in a query
         * parameter or path segment unchanged.
         */
        return Base64.encodeToString(result, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Checks in order: Base64, minimum length, CRC, version, header bounds, fingerprint, then
     * identity fields. It returns a Failure at the first check that fails.
     */
    fun decodeReplay(encoded: String, expectedFingerprint: Int): DecodeResult {
        val bytesWithCrc = try {
            Base64.decode(encoded, Base64.URL_SAFE)
        } catch (e: Exception) {
            return DecodeResult.Failure("Base64 decode failed")
        }

        // The last two bytes are the CRC, so at least one data byte must come before them.
        if (bytesWithCrc.size < 3) return DecodeResult.Failure("Replay too short")

        // Descramble first
        applyScramble(bytesWithCrc)

        val buffer = ByteBuffer.wrap(bytesWithCrc)
        buffer.order(ByteOrder.BIG_ENDIAN)

        val crcOffset = bytesWithCrc.size - 2
        val dataPart = bytesWithCrc.sliceArray(0 until crcOffset)
        // This is an absolute read, so the buffer position stays at 0 for the parsing below.
        val storedCrc = buffer.getShort(crcOffset).toInt() and 0xFFFF
        
        val calculatedCrc = calculateCRC16(dataPart)
        if (calculatedCrc != storedCrc) {
            return DecodeResult.Failure("CRC mismatch")
        }

        buffer.position(0)
        val version = buffer.get()
        // Versions 3..8 are accepted, and each later branch tests the version to pick its layout.
        if (version !in 3..8.toByte()) return DecodeResult.Failure("Unsupported version: $version")
        // Intent byte (version 5 on), fingerprint, seed, then count and score (one count byte before version 4).
        if (buffer.position() + (if (version >= 5) 1 else 0) + 10 + (if (version >= 4) 4 else 1) > crcOffset) return DecodeResult.Failure("Replay header truncated")

        val intent = if (version >= 5) {
            ReplayIntent.fromByte(buffer.get())
        } else {
            ReplayIntent.CHALLENGE
        }

        // A fingerprint mismatch is reported before any identity or event data is read.
        val storedFingerprint = buffer.getShort().toInt() and 0xFFFF
        if (storedFingerprint != expectedFingerprint) {
            return DecodeResult.Failure("Dictionary fingerprint mismatch")
        }

        val seed = buffer.getLong()
        val eventsCount: Int
        val score: Int
        if (version >= 4) {
            eventsCount = buffer.getShort().toInt() and 0xFFFF
            score = buffer.getShort().toInt() and 0xFFFF
        } else {
            // Version 3 stores one count byte and no score, so score mirrors the event count.
            eventsCount = buffer.get().toInt() and 0xFF
            score = eventsCount // Fallback
        }

        val playerId: String
        val flagCode: String
        val nameLen: Int
        
        if (version >= 8) {
            // Covers the 16 id bytes plus the two length bytes.
            if (buffer.position() + 18 > crcOffset) return DecodeResult.Failure("Replay header truncated")
            val mostSig = buffer.getLong()
            val leastSig = buffer.getLong()
            // An all-zero id means none was given, mirroring the encoder's fallback.
            playerId = if (mostSig == 0L && leastSig == 0L) "" else UUID(mostSig, leastSig).toString()
            
            val flagLen = buffer.get().toInt() and 0xFF
            nameLen = buffer.get().toInt() and 0xFF
            
            // Both strings are checked together before either is read. The name itself is read
            // after this if-else.
            if (buffer.position() + flagLen + nameLen > crcOffset) return DecodeResult.Failure("Replay identity truncated")
            flagCode = if (flagLen > 0) {
                val flagBytes = ByteArray(flagLen)
                buffer.get(flagBytes)
                // Applies the same trim and uppercase as the encoder.
                String(flagBytes, Charsets.UTF_8).trim().uppercase()
            } else ""
        } else {
            // Fallback for version 7 or older
            val avatarIndex: Int
            if (version >= 6) {
                // Covers one avatar byte plus 16 id bytes.
                if (buffer.position() + 17 > crcOffset) return DecodeResult.Failure("Replay header truncated")
                avatarIndex = buffer.get().toInt() and 0xFF
                // Index 7 becomes avatar_07. Values outside 1..20 leave the flag empty, so the
                // fallback below applies.
                flagCode = if (avatarIndex in 1..20) "avatar_${avatarIndex.toString().padStart(2, '0')}" else ""
                val mostSig = buffer.getLong()
                val leastSig = buffer.getLong()
                playerId = if (mostSig == 0L && leastSig == 0L) "" else UUID(mostSig, leastSig).toString()
            } else {
                flagCode = ""
                playerId = ""
            }
            
            if (buffer.position() + 1 > crcOffset) return DecodeResult.Failure("Replay name length missing")
            nameLen = buffer.get().toInt() and 0xFF
            if (buffer.position() + nameLen > crcOffset) return DecodeResult.Failure("Replay name truncated")
        }

        // Both branches above have already checked that nameLen bytes remain before the CRC.
        val name = if (nameLen > 0) {
            val b = ByteArray(nameLen)
            buffer.get(b)
            String(b, Charsets.UTF_8)
        } else ""

        // Derive a fallback avatar when no flag was decoded
        val resolvedFlag = if (flagCode.isEmpty()) {
            // The player id takes precedence; the name is used only when no id was stored.
            val identifier = if (playerId.isNotEmpty()) playerId else name
            DriftWordAvatars.getFallbackAvatarId(identifier)
        } else {
            flagCode
        }

        val events = mutableListOf<ReplayEvent>()
        var currentTime = 0

        // eventsCount comes from the header, but the loop stops early when too few bytes remain. A
        // short packet therefore yields fewer events rather than a failure.
        for (i in 0 until eventsCount) {
            if (version >= 7) {
                if (buffer.position() + 3 > crcOffset) break
                val pathIndex = buffer.get().toInt() and 0xFF
                // Only bits 0 and 1 are tested, so sign extension of the byte does no harm; the
                // encoder sets only bit 0.
                val flagsByte = buffer.get().toInt()
                val wasHinted = (flagsByte and 1) != 0
                val wasTelegraphed = (flagsByte and 2) != 0
                
                var timeOffset = buffer.get().toInt() and 0xFF
                // A 255 marker with fewer than two bytes left adds no time instead of failing.
                if (timeOffset == 255) {
                    timeOffset = if (buffer.position() + 2 <= crcOffset) {
                        buffer.getShort().toInt() and 0xFFFF
                    } else 0
                }
                // Deltas build up absolute timestamps: offsets 12, 300 and 5 give times 12, 312
                // and 317.
                currentTime += timeOffset
                events.add(ReplayEvent.Word(currentTime, 0, pathIndex, wasHinted, wasTelegraphed))
            } else {
                if (buffer.position() + 2 > crcOffset) break
                // Older layouts pack the hint flag into the top bit, so byte 0x85 gives path index
                // 5, hinted, and indices are limited to 0..127.
                val packedIdx = buffer.get().toInt()
                val pathIndex = packedIdx and 0x7F
                val wasHinted = (packedIdx and 0x80) != 0
                
                var timeOffset = buffer.get().toInt() and 0xFF
                if (timeOffset == 255) {
                    timeOffset = if (buffer.position() + 2 <= crcOffset) {
                        buffer.getShort().toInt() and 0xFFFF
                    } else 0
                }
                currentTime += timeOffset
                events.add(ReplayEvent.Word(currentTime, 0, pathIndex, wasHinted, false))
            }
        }

        return DecodeResult.Success(DecodedReplay(
            initialSeed = seed,
            events = events,
            playerName = name,
            playerId = playerId,
            flagCode = resolvedFlag,
            score = score,
            intent = intent
        ))
    }

    /**
     * Works in place and changes the caller's array.
     */
    private fun applyScramble(data: ByteArray) {
        for (i in data.indices) {
            data[i] = (data[i].toInt() xor 0xAC).toByte()
        }
    }

    /**
     * Processes each byte most significant bit first, starting from 0xFFFF with polynomial 0x1021
     * and no final XOR. Comparing the data bit with the outgoing top bit is the same as XOR-ing
     * them before the conditional polynomial step. The shift can push crc past 16 bits, but only
     * bit 15 is ever tested, and the final mask trims the rest.
     */
    fun calculateCRC16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            for (i in 0 until 8) {
                val bit = ((b.toInt() shr (7 - i)) and 1) == 1
                val c15 = ((crc shr 15) and 1) == 1
                crc = crc shl 1
                if (bit != c15) {
                    crc = crc xor 0x1021
                }
            }
        }
        return crc and 0xFFFF
    }

    /**
     * Generates a short hexadecimal ID from the CRC-16 of the given bytes.
     */
    fun generateChallengeId(bytes: ByteArray): String {
        // A packet ends in its own CRC, so a CRC over all of it is the same for every packet of
        // one length: the id covers the packet without those two bytes.
        val crc = calculateCRC16(bytes.copyOf(maxOf(0, bytes.size - 2)))
        // Gives four uppercase, zero-padded hex digits, so a CRC of 0x0A3F gives "0A3F". Inputs
        // shorter than two bytes hash as an empty array and give "FFFF".
        return "%04X".format(crc)
    }

    /**
     * Returns the bare token without checking that it decodes.
     */
    fun extractPacket(input: String): String {
        val raw = input.trim()
        var dataToClean = raw
        
        // 1. Try to extract from the c= parameter if the input looks like a share URL
        if (raw.contains("?c=") || raw.contains("?name=") || raw.contains("&c=")) {
            // Any input containing one of these markers is parsed as a URI. When it has no c
            // parameter, the whole trimmed input is kept.
            val uri = try { Uri.parse(raw) } catch (e: Exception) { null }
            dataToClean = uri?.getQueryParameter("c") ?: raw
        } else {
            // 2. Handle non-parameterized prefixes or fragments
            dataToClean = when {
                raw.startsWith("driftword://share/") -> raw.substringAfter("driftword://share/")
                raw.startsWith("driftword://challenge/") -> raw.substringAfter("driftword://challenge/")
                // Any other path under the scheme keeps only its last segment.
                raw.startsWith("driftword://") -> raw.substringAfterLast("/")
                raw.startsWith("driftword:") -> raw.substringAfter("driftword:")
                else -> raw
            }
        }
        
        // 3. Strip leading/trailing punctuation, whitespace and control characters.
        // Base64-URL only uses [A-Z a-z 0-9 - _], so none of these belong to the packet.
        val isTrimmable = { c: Char ->
            c <= ' ' || c == '/' || c == '.' || c == '!' || c == '?' || c == ',' || c == ':'
        }
        // Trims from both ends with two pointers. For "  AbC_9-.!\n" it keeps "AbC_9-", and input
        // made only of trimmable characters leaves start past end and returns "".
        var start = 0
        var end = dataToClean.length - 1
        
        // Trim leading
        while (start <= end && isTrimmable(dataToClean[start])) ++start
        // Trim trailing
        while (end >= start && isTrimmable(dataToClean[end])) --end
        
        return dataToClean.substring(start, end + 1)
    }

    /**
     * The score line counts word events rather than using replay.score. The fingerprint shown is
     * the dictionary's, not the one stored in the packet.
     */
    fun generateInspectionReport(replay: DecodedReplay, dictionary: Dictionary): String {
        val sb = StringBuilder()
        sb.append("REPLAY INSPECTION\n")
        sb.append("-----------------\n")
        val displayName = if (replay.playerName.isBlank()) "Anonymous" else replay.playerName
        sb.append("Player: $displayName\n")
        sb.append("Flag: ${replay.flagCode}\n")
        sb.append("Seed: ${replay.initialSeed}\n")
        
        val wordEvents = replay.events.filterIsInstance<ReplayEvent.Word>()
        sb.append("Score (Words): ${wordEvents.size}\n")
        
        sb.append("Dictionary FP: 0x${Integer.toHexString(dictionary.fingerprint)}\n")
        
        if (wordEvents.isNotEmpty()) {
            sb.append("\nWord Timeline:\n")
            wordEvents.forEachIndexed { index, event ->
                val seconds = event.timestampUnits * 0.1f
                val hintedStr = if (event.wasHinted) " (HINTED)" else ""
                // Timestamps are tenths of a second, so the first event at 125 units on path 7
                // prints "[01] T+12.5s - Path #7".
                sb.append(String.format("[%02d] T+%4.1fs - Path #%d%s\n", index + 1, seconds, event.pathIndex, hintedStr))
            }
        }
        
        return sb.toString()
    }

    data class ReplayStats(
        val words: List<String>,
        val durationSeconds: Float,
        val trickyWords: List<Pair<String, Float>>,
        val score: Int,
        val seededCount: Int,
        val averageZipf: Float,
        val rarestWord: Pair<String, Float>? = null,
        val longestWord: String? = null,
        val averageSecondsPerWord: Float = 0f,
        val fastestWord: String? = null,
        val fastestTime: Float = 0f,
        val totalBonusSeconds: Float = 0f,
        val longestStreak: Int = 0
    )

    /**
     * Letters are read from the current session, which changes after each commit, so events must
     * be applied in their recorded order.
     */
    fun getReplayStats(replay: DecodedReplay, dictionary: Dictionary): ReplayStats {
        var session = createInitialGameSession(dictionary, replay.initialSeed)
        val words = mutableListOf<String>()
        val trickyList = mutableListOf<Pair<String, Float>>()
        var lastTimestamp = 0
        
        val wordEvents = replay.events.filterIsInstance<ReplayEvent.Word>()
        
        var longestWord = ""
        var fastestWord: String? = null
        var fastestTime = Float.MAX_VALUE
        var prevTimestamp = 0
        
        var currentStreak = 0
        var maxStreak = 0
        var seededCount = 0
        var totalBonus = 0f
        
        for (event in wordEvents) {
            // Events whose index maps to no path are skipped entirely. They update no timestamps,
            // so the next word's duration spans the skipped one.
            val pathIndices = getStrictPathByIndex(event.pathIndex) ?: continue
            
            val wordBuilder = StringBuilder()
            for ((row, col) in pathIndices) {
                wordBuilder.append(session.boardRows[row][col])
            }
            val word = wordBuilder.toString().trim().uppercase()
            words.add(word)
            
            val zipf = dictionary.zipfFrequencyFor(word)
            trickyList.add(word to zipf)
            
            // Count words that are among the session's current seed words
            if (word in session.currentSeedWords.map { it.trim().uppercase() }) {
                // Checked against the session before this word is committed.
                seededCount++
            }
            
            if (word.length > longestWord.length) {
                longestWord = word
            }
            
            // The first word's duration counts from time 0. On a tie, the earlier word stays
            // fastest because the comparison is strict.
            val duration = (event.timestampUnits - prevTimestamp) * 0.1f
            if (duration < fastestTime) {
                fastestTime = duration
                fastestWord = word
            }
            prevTimestamp = event.timestampUnits
            
            // The bonus shrinks as a word gets more common, staying between 2 s and the default.
            // Any zipf at or above DEFAULT_PER_WORD_BONUS_SECONDS - 2 yields 2 s, and a negative
            // zipf is capped at the default.
            val bonusTime = (DEFAULT_PER_WORD_BONUS_SECONDS - zipf).coerceIn(2.0f, DEFAULT_PER_WORD_BONUS_SECONDS)
            totalBonus += bonusTime
            
            // A hinted word resets the streak, so an unhinted run of 3, then a hint, then a run of
            // 2 gives longestStreak 3.
            if (!event.wasHinted) {
                currentStreak++
                if (currentStreak > maxStreak) {
                    maxStreak = currentStreak
                }
            } else {
                currentStreak = 0
            }
            
            val hexCells = pathIndices.map { (r, c) -> HexCellModel(r, c, session.boardRows[r][c].toString()) }
            
            val result = commitAcceptedSubmission(session, hexCells, dictionary)
            // The next word's letters come from this updated session.
            session = result.nextSession
            
            lastTimestamp = event.timestampUnits
        }
        
        /**
         * Sorts lowest Zipf first, so these are the three rarest words, and rarest equals the
         * first of them.
         */
        val tricky = trickyList.sortedBy { it.second }.take(3)
        val rarest = trickyList.minByOrNull { it.second }
        
        val averageZipf = if (trickyList.isNotEmpty()) {
            trickyList.map { it.second.toDouble() }.average().toFloat()
        } else 0f
        
        /**
         * Uses the last counted timestamp, so 250 units over 4 words gives 6.25 s per word.
         */
        val avgSecondsPerWord = if (words.isNotEmpty()) {
            (lastTimestamp * 0.1f) / words.size
        } else 0f
        
        /**
         * With no counted words, fastestTime is reported as 0 and longestWord as an empty string.
         */
        return ReplayStats(
            words = words,
            durationSeconds = lastTimestamp * 0.1f,
            trickyWords = tricky,
            score = replay.score,
            seededCount = seededCount,
            averageZipf = averageZipf,
            rarestWord = rarest,
            longestWord = longestWord,
            averageSecondsPerWord = avgSecondsPerWord,
            fastestWord = fastestWord,
            fastestTime = if (fastestTime == Float.MAX_VALUE) 0f else fastestTime,
            totalBonusSeconds = totalBonus,
            longestStreak = maxStreak
        )
    }
}
