/*
 * Converts the game screen's session, submission state, selected paths and regeneration reports
 * into lists or strings that Compose saved state can hold, and rebuilds them on restore. The
 * session and report savers write a version tag first, and restore nothing when the tag differs,
 * so any change to the layout needs a new tag. Nested lists are flattened into delimited strings
 * or into fixed-stride runs of values, and every restore reads fields back by position, so save
 * order and restore order must match exactly. Malformed items are mostly dropped or given defaults
 * instead of failing the whole restore.
 */
package com.example.driftword

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * Compared with element 0 on restore; any other value discards the saved session.
 */
private const val GAME_SESSION_SAVE_VERSION = "DW_SESSION_V5"
/**
 * Five board rows plus thirteen other values; restore also needs the version tag in front, so a
 * valid list has at least 19 elements.
 */
private const val GAME_SESSION_SAVE_FIELD_COUNT = 18
/**
 * Report restore yields an empty list when element 0 is not this tag.
 */
private const val REGEN_REPORT_SAVE_VERSION = "DW_REGEN_V2"
/**
 * Stride of one saved report entry; it must equal the number of values the save loop adds per
 * entry.
 */
private const val REGEN_REPORT_FIELD_COUNT = 17

/**
 * Restore returns null, meaning no saved state, when the tag, size, board rows or successfulWords
 * is missing or wrong. Other fields fall back to defaults, and successfulWords also stands in for
 * a missing nonSeededWordsFound or turnNumber.
 */
val GameSessionStateSaver: Saver<GameSessionState, Any> = listSaver(
    save = { session ->
        buildList<Any> {
            // Element 0; the board rows follow, then the remaining values, which restore reads at
            // fixed indices 6 to 18.
            add(GAME_SESSION_SAVE_VERSION)
            addAll(session.boardRows)
            add(session.successfulWords)
            add(session.seededWordsFound)
            add(session.nonSeededWordsFound)
            // Word lists are joined with "|", so an empty list saves as an empty string and
            // restores as an empty list.
            add(session.seededWordsFoundList.joinToString("|"))
            add(session.nonSeededWordsFoundList.joinToString("|"))
            add(session.currentSeedWords.joinToString("|"))
            // The timeline and the replay events each use their own nested string format, written
            // by the encoders below.
            add(encodePlayedWordTimeline(session.playedWordTimeline))
            add(session.hintStars)
            add(session.turnNumber)
            add(session.initialSeed)
            add(session.currentSeed)
            add(encodeReplayEvents(session.replayEvents))
            add(session.nextRollSeed)
        }
    },
    restore = { saved ->
        if (saved.isEmpty()) return@listSaver null
        val version = saved.getOrNull(0) as? String ?: return@listSaver null
        if (version != GAME_SESSION_SAVE_VERSION) return@listSaver null
        if (saved.size < GAME_SESSION_SAVE_FIELD_COUNT + 1) return@listSaver null

        val boardRows = (1..GRID_SIZE).mapNotNull { saved.getOrNull(it) as? String }
        if (boardRows.size != GRID_SIZE) return@listSaver null
        if (boardRows.any { it.length != WORD_LENGTH }) return@listSaver null

        val successfulWords = saved.getOrNull(6) as? Int ?: return@listSaver null
        runCatching {
            // runCatching turns any exception from building the state into a null restore.
            // rewardTier is not saved but derived, so 12 successful words give tier 2.
            GameSessionState(
                boardRows = boardRows,
                successfulWords = successfulWords,
                seededWordsFound = saved.getOrNull(7) as? Int ?: 0,
                nonSeededWordsFound = saved.getOrNull(8) as? Int ?: successfulWords,
                seededWordsFoundList = decodeSavedWordList(saved.getOrNull(9)),
                nonSeededWordsFoundList = decodeSavedWordList(saved.getOrNull(10)),
                currentSeedWords = decodeSavedWordList(saved.getOrNull(11)),
                playedWordTimeline = decodeSavedTimeline(saved.getOrNull(12)),
                hintStars = saved.getOrNull(13) as? Int ?: 0,
                turnNumber = saved.getOrNull(14) as? Int ?: successfulWords,
                initialSeed = saved.getOrNull(15) as? Long ?: 0L,
                currentSeed = saved.getOrNull(16) as? Long ?: 0L,
                replayEvents = decodeReplayEvents(saved.getOrNull(17)),
                nextRollSeed = saved.getOrNull(18) as? Long ?: 0L,
                rewardTier = successfulWords / 5
            )
        }.getOrNull()
    }
)

/**
 * Input that is missing or not a string gives an empty list; "A| B||C" restores as [A, B, C].
 */
private fun decodeSavedWordList(raw: Any?): List<String> {
    val encoded = raw as? String ?: return emptyList()
    return encoded
        .split("|")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

/**
 * Each entry becomes word:flag:seeds, with flag 1 or 0 and seeds joined by commas, and entries are
 * joined with "~", as in CAT:1:CAT,DOG~ROW:0:.
 */
private fun encodePlayedWordTimeline(entries: List<PlayedWordReportEntry>): String =
    entries.joinToString("~") { entry ->
        "${entry.word}:${if (entry.wasSeeded) "1" else "0"}:${entry.availableSeedWords.joinToString(",")}"
    }

private fun decodeSavedTimeline(raw: Any?): List<PlayedWordReportEntry> {
    val encoded = raw as? String ?: return emptyList()
    return encoded
        .split("~")
        .mapNotNull { item ->
            val parts = item.split(":")
            // Items with fewer than three colon-separated parts, such as the single blank item
            // from an empty string, are skipped; parts after the third are ignored.
            if (parts.size < 3) return@mapNotNull null
            PlayedWordReportEntry(
                word = parts[0].trim(),
                wasSeeded = parts[1] == "1",
                availableSeedWords = parts[2]
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            )
        }
}

/**
 * Each Word event is written as W:timestamp:bonus:pathIndex:hinted, and events are joined with
 * "|".
 */
private fun encodeReplayEvents(events: List<ReplayEvent>): String =
    events.joinToString("|") { event ->
        when (event) {
            is ReplayEvent.Word ->
                "W:${event.timestampUnits}:${event.bonusUnits}:${event.pathIndex}:${if (event.wasHinted) 1 else 0}"
        }
    }

private fun decodeReplayEvents(raw: Any?): List<ReplayEvent> {
    val encoded = raw as? String ?: return emptyList()
    return encoded
        .split("|")
        .mapNotNull { item ->
            val parts = item.split(":")
            if (parts.isEmpty()) return@mapNotNull null
            when (parts[0]) {
                "W" -> {
                    // Word items need five parts. A number that fails to parse becomes 0, so
                    // W:abc:2:3:1 restores with timestamp 0, and items with an unknown prefix are
                    // dropped.
                    if (parts.size < 5) return@mapNotNull null
                    ReplayEvent.Word(
                        timestampUnits = parts[1].toIntOrNull() ?: 0,
                        bonusUnits = parts[2].toIntOrNull() ?: 0,
                        pathIndex = parts[3].toIntOrNull() ?: 0,
                        wasHinted = parts[4] == "1"
                    )
                }
                else -> null
            }
        }
}

/**
 * Stores the enum constant's name; a name matching no current constant restores as NONE.
 */
val SubmissionStateSaver: Saver<SubmissionState, String> = Saver(
    save = { value -> value.name },
    restore = { value -> SubmissionState.values().firstOrNull { it.name == value } ?: SubmissionState.NONE }
)

/**
 * Cells are flattened into row, column, label triples.
 */
val HexCellPathSaver: Saver<List<HexCellModel>, Any> = listSaver(
    save = { path -> path.flatMap { cell -> listOf(cell.row, cell.column, cell.label) } },
    restore = { saved ->
        buildList {
            var index = 0
            // The loop runs only while a whole triple remains, so a trailing partial triple is
            // ignored. A triple with a wrong type is skipped, but the index still advances by 3 to
            // stay aligned.
            while (index + 2 < saved.size) {
                val row = saved[index] as? Int
                val column = saved[index + 1] as? Int
                val label = saved[index + 2] as? String
                if (row != null && column != null && label != null) {
                    add(HexCellModel(row = row, column = column, label = label))
                }
                index += 3
            }
        }
    }
)

val PathSaver: Saver<List<Pair<Int, Int>>, Any> = listSaver(
    save = { path -> path.flatMap { cell -> listOf(cell.first, cell.second) } },
    restore = { saved ->
        buildList {
            var index = 0
            // With 5 saved elements, the pairs at 0 and 2 are read and element 4 is ignored; a
            // mistyped pair is skipped.
            while (index + 1 < saved.size) {
                val row = saved[index] as? Int
                val column = saved[index + 1] as? Int
                if (row != null && column != null) add(Pair(row, column))
                index += 2
            }
        }
    }
)

/**
 * After the tag, each entry is written as one block of values in the order below, which restore
 * reads by offset.
 */
val RegenReportListSaver: Saver<List<RegenReportEntry>, Any> = listSaver(
    save = { entries ->
        buildList<Any> {
            add(REGEN_REPORT_SAVE_VERSION)
            entries.forEach { entry ->
                add(entry.turnNumber)
                add(entry.durationMs)
                add(entry.attemptsUsed)
                add(entry.attemptCap)
                add(entry.fastAccepted)
                add(entry.fallbackUsed)
                add(entry.hitAttemptCap)
                add(entry.finalScore)
                add(entry.legalWordCount)
                add(entry.uniqueWordCount)
                add(entry.overlapFree)
                add(entry.changedCells)
                add(entry.centroidShift)
                add(entry.sameRowBand)
                add(entry.finalWordsLabel)
                add(entry.commonWordCount)
                add(entry.qualityWordCount)
            }
        }
    },
    restore = { saved ->
        val version = saved.firstOrNull() as? String
        buildList {
            if (version != REGEN_REPORT_SAVE_VERSION) return@buildList
            var index = 1
            // A block is read only if its last index, index plus 16, exists; with 1 + 34 + 5
            // elements, two entries are read and the 5 leftover values are ignored.
            while (index + REGEN_REPORT_FIELD_COUNT - 1 < saved.size) {
                // The strict casts throw on any type mismatch; runCatching then drops only that
                // entry, and the loop moves on to the next block.
                val entry = runCatching {
                    RegenReportEntry(
                        turnNumber = saved[index] as Int,
                        durationMs = saved[index + 1] as Long,
                        attemptsUsed = saved[index + 2] as Int,
                        attemptCap = saved[index + 3] as Int,
                        fastAccepted = saved[index + 4] as Boolean,
                        fallbackUsed = saved[index + 5] as Boolean,
                        hitAttemptCap = saved[index + 6] as Boolean,
                        finalScore = saved[index + 7] as Int,
                        legalWordCount = saved[index + 8] as Int,
                        uniqueWordCount = saved[index + 9] as Int,
                        overlapFree = saved[index + 10] as Boolean,
                        changedCells = saved[index + 11] as Int,
                        centroidShift = saved[index + 12] as Float,
                        sameRowBand = saved[index + 13] as Boolean,
                        finalWordsLabel = saved[index + 14] as String,
                        commonWordCount = saved[index + 15] as Int,
                        qualityWordCount = saved[index + 16] as Int
                    )
                }.getOrNull()
                if (entry != null) add(entry)
                index += REGEN_REPORT_FIELD_COUNT
            }
        }
    }
)
