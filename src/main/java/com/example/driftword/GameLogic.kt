/*
 * Builds, scores and refreshes the letter board for a game session by writing two seed words along
 * strict paths over weighted random letters. Boards are kept only if their count of distinct legal
 * words falls in a target range, and a fallback board is used when no attempt succeeds. A
 * session's single seed yields a construction seed and a next-roll seed in a fixed order, so a
 * given seed always rebuilds the same board. Submissions are checked here before
 * commitAcceptedSubmission refills the board from nextRollSeed, advances the counters and builds a
 * regeneration report. ALL_STRICT_PATHS is the shared path list that every generator and lookup
 * reads.
 */
package com.example.driftword

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.random.Random

/**
 * A constructed board is accepted only when its count of distinct legal words is from the minimum
 * to the maximum inclusive, 5 to 9. The maximum is also the early-stop limit passed to
 * fastUniqueLegalWordCount.
 */
private const val INITIAL_MAX_TOTAL_WORDS = 9
private const val INITIAL_MIN_TOTAL_WORDS = 5
/**
 * The number of random path pairs tried before falling back: 80 for a new session, and 60 for
 * commit refills and warm-up.
 */
private const val INITIAL_PATH_PAIR_ATTEMPTS = 80
private const val REGEN_PATH_PAIR_ATTEMPTS = 60
/**
 * Caps the random first-word draws in chooseCompatibleWords, which are further limited to twice
 * the seed-word count.
 */
private const val MAX_WORD_A_TRIES_PER_PAIR = 40

/**
 * Converted once from BoardCell lists to (row, col) pairs, keeping the order of
 * DriftWordRules.strictPaths. This lets indices from getStrictPathByIndex and
 * identifyPathInStrictPaths refer to the same paths.
 */
private val ALL_STRICT_PATHS = DriftWordRules.strictPaths.map { path ->
    StrictPath(path.map { cell -> cell.row to cell.col })
}

/**
 * An out-of-range index, including a negative one, gives null instead of throwing.
 */
fun getStrictPathByIndex(index: Int): List<Pair<Int, Int>>? {
    return ALL_STRICT_PATHS.getOrNull(index)?.cells
}

/**
 * remember keeps the Dictionary.get() result across recompositions of the calling composable.
 */
@Composable
fun rememberGameDictionary(): Dictionary = remember { Dictionary.get() }

/**
 * Uses one generator seeded from the clock, so results differ between calls. Each run uses the
 * refill attempt budget, like a commit.
 */
fun warmUpDriftWordGenerator(dictionary: Dictionary, iterations: Int = 40): WarmUpReport {
    // The iteration count is clamped to 0..200, so a zero or negative count returns the all-zero
    // report below.
    val runs = iterations.coerceIn(0, 200)
    if (runs == 0) {
        return WarmUpReport(
            iterations = 0,
            totalDurationMs = 0L,
            maxDurationMs = 0L,
            fallbackCount = 0,
            totalLegalWords = 0
        )
    }
    val rng = Random(System.nanoTime())
    var fallbacks = 0
    var totalWords = 0
    var maxMs = 0L
    val start = System.nanoTime()
    repeat(runs) {
        val iterationStart = System.nanoTime()
        val result = buildConstructedBoard(
            dictionary = dictionary,
            random = rng,
            pairAttempts = REGEN_PATH_PAIR_ATTEMPTS
        )
        // This counts every match that findLegalWords returns, so a word found on several paths
        // adds more than once to totalLegalWords.
        val words = DriftWordRules.findLegalWords(result.board, dictionary.acceptanceWords)
        totalWords += words.size
        if (result.fallbackUsed) fallbacks++
        val iterationMs = ((System.nanoTime() - iterationStart) / 1_000_000L).coerceAtLeast(1L)
        if (iterationMs > maxMs) maxMs = iterationMs
    }
    val elapsedMs = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
    return WarmUpReport(
        iterations = runs,
        totalDurationMs = elapsedMs,
        maxDurationMs = maxMs,
        fallbackCount = fallbacks,
        totalLegalWords = totalWords
    )
}

fun createInitialGameSession(
    dictionary: Dictionary,
    initialSeed: Long? = null,
    initialBoardRows: List<String>? = null
): GameSessionState {
    // Without a seed a random one is picked. The construction seed is drawn first and the
    // next-roll seed second, so swapping the draws changes both.
    val seed = initialSeed ?: Random.nextLong()
    val rng = Random(seed)
    val constructionSeed = rng.nextLong()
    val nextRollSeed = rng.nextLong()

    // Supplied rows skip construction and leave the seed words empty. nextRollSeed is still drawn
    // from the seed, so the first refill stays reproducible. The rows are not checked here, and
    // buildCells and boardFromSession index into them directly.
    if (initialBoardRows != null) {
        return GameSessionState(
            boardRows = initialBoardRows,
            successfulWords = 0,
            currentSeedWords = emptyList(),
            rewardTier = 0,
            turnNumber = 0,
            currentSeed = seed,
            nextRollSeed = nextRollSeed
        )
    }

    // Construction gets its own Random from constructionSeed, so the board depends only on seed.
    val result = buildConstructedBoard(
        dictionary = dictionary,
        random = Random(constructionSeed),
        pairAttempts = INITIAL_PATH_PAIR_ATTEMPTS
    )
    val rows = result.board.map(CharArray::concatToString)
    return GameSessionState(
        boardRows = rows,
        successfulWords = 0,
        currentSeedWords = result.seedWords,
        rewardTier = 0,
        turnNumber = 0,
        currentSeed = seed,
        nextRollSeed = nextRollSeed
    )
}

/**
 * Flattens the rows in row-major order into 25 cell models with fixed indices 0..4. Fewer than 5
 * rows, or a row shorter than 5 characters, throws.
 */
fun buildCells(session: GameSessionState): List<HexCellModel> =
    buildList {
        for (row in 0..4) {
            for (column in 0..4) {
                add(
                    HexCellModel(
                        row = row,
                        column = column,
                        label = session.boardRows[row][column].toString()
                    )
                )
            }
        }
    }

fun findLegalWordsOnBoard(session: GameSessionState, dictionary: Dictionary): List<LegalWordMatch> {
    val board = boardFromSession(session)
    // isSeeded compares against the seed words exactly as stored, with no trimming or case change.
    val seedWordSet = session.currentSeedWords.toSet()
    return DriftWordRules.findLegalWords(board, dictionary.acceptanceWords).map { foundWord ->
        LegalWordMatch(
            word = foundWord.word,
            path = foundWord.path.map { cell -> cell.row to cell.col }, // Convert BoardCell to Pair
            isSeeded = foundWord.word in seedWordSet
        )
    }
}

fun evaluateSubmissionState(
    selectedPath: List<HexCellModel>,
    dictionary: Dictionary,
    playedWords: Set<String>
): SubmissionState {
    // An empty path gives NONE, a short one BUILDING and a long one REJECTED. Only a path of
    // exactly WORD_LENGTH reaches the shape and dictionary checks.
    if (selectedPath.isEmpty()) return SubmissionState.NONE
    if (selectedPath.size < WORD_LENGTH) return SubmissionState.BUILDING
    if (selectedPath.size > WORD_LENGTH) return SubmissionState.REJECTED

    val path = selectedPath.map { cell -> BoardCell(cell.row, cell.column) }
    // The path shape is checked before lookup, so a real word traced along a non-strict path is
    // still rejected.
    if (!DriftWordRules.isStrictInputPath(path)) return SubmissionState.REJECTED

    val word = selectedPath.acceptedWordFromPath()
    // The played-word check uses the word exactly as acceptedWordFromPath returns it.
    val isValid = dictionary.isValid(word) && word !in playedWords
    Log.d("DW_INPUT", "evaluateSubmissionState word: $word, isValid: $isValid")

    return if (isValid) SubmissionState.ACCEPTED else SubmissionState.REJECTED
}

/**
 * Applies an accepted word to the current session and refills the board.
 */
fun commitAcceptedSubmission(
    session: GameSessionState,
    selectedPath: List<HexCellModel>,
    dictionary: Dictionary,
    newReplayEvents: List<ReplayEvent> = emptyList()
): CommitResult {
    val start = System.nanoTime()
    val coords = selectedPath.map { it.row to it.column }
    // Trimming and uppercasing lets the word compare with the normalized previous seeds.
    val acceptedWord = selectedPath.acceptedWordFromPath().trim().uppercase()
    
    // Seeds are deduplicated after normalization. For example, seeds [CRANE, SLATE] with CRANE
    // accepted give wasSeeded true and availableSeedWords [SLATE].
    val previousSeeds = session.currentSeedWords
        .map { it.trim().uppercase() }
        .distinct()
    val acceptedWordWasSeeded = acceptedWord in previousSeeds
    val playedWordReportEntry = PlayedWordReportEntry(
        word = acceptedWord,
        wasSeeded = acceptedWordWasSeeded,
        availableSeedWords = previousSeeds.filterNot { it == acceptedWord }
    )

    // The refill depends only on nextRollSeed, so the same session state always yields the same
    // board. Swapping these two draws changes both values.
    val refillRng = Random(session.nextRollSeed)
    val generationSeed = refillRng.nextLong()
    val nextRollSeed = refillRng.nextLong()
    // The new board does not depend on the selected path or the old letters; countChangedCells
    // measures the difference afterwards.
    val result = buildConstructedBoard(
        dictionary = dictionary,
        random = Random(generationSeed),
        pairAttempts = REGEN_PATH_PAIR_ATTEMPTS
    )
    // Computed once and reused for the health counts, the label and the report.
    val legalWords = DriftWordRules.findLegalWords(result.board, dictionary.acceptanceWords)
    val boardHealth = measureBoardHealthFast(
        legalWords = legalWords,
        dictionary = dictionary
    )
    // sessionAfterCommit moves the old nextRollSeed into currentSeed and stores the second draw as
    // the new nextRollSeed.
    val nextSession = sessionAfterCommit(
        current = session,
        board = result.board,
        acceptedWordWasSeeded = acceptedWordWasSeeded,
        acceptedWord = acceptedWord,
        nextCurrentSeedWords = result.seedWords,
        playedWordReportEntry = playedWordReportEntry,
        nextSeed = nextRollSeed,
        newReplayEvents = newReplayEvents
    )
    // Covers the time from start through building the next session, floored at 1 ms. Counting
    // changed cells and building the report are not included.
    val regenDurationMs = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
    val changedCells = countChangedCells(
        previousRows = session.boardRows,
        nextBoard = result.board
    )
    // Shows the first four matches in findLegalWords order, or "--" when there are none.
    val finalWordsLabel = legalWords
        .take(4)
        .joinToString(", ") { it.word }
        .ifBlank { "--" }
    val regenReport = buildRegenReport(
        nextSession = nextSession,
        legalWords = legalWords,
        selectedCoords = coords,
        constructed = result,
        durationMs = regenDurationMs,
        changedCells = changedCells,
        finalWordsLabel = finalWordsLabel,
        commonWordCount = boardHealth.commonWordCount,
        qualityWordCount = boardHealth.qualityWordCount
    )
    return CommitResult(nextSession, regenReport)
}

/**
 * toCharArray gives each row a new array, so board edits never alter the session's strings.
 */
private fun boardFromSession(session: GameSessionState): Array<CharArray> =
    Array(GRID_SIZE) { row -> session.boardRows[row].toCharArray() }

private fun buildConstructedBoard(
    dictionary: Dictionary,
    random: Random,
    pairAttempts: Int
): ConstructedBoardResult {
    // In each attempt two paths are drawn with replacement, and identical paths are skipped.
    // Compatible distinct words are written onto a fresh random board, B after A, where shared
    // cells already agree. The board is kept if its word count is in range, and attemptsUsed is
    // one-based.
    repeat(pairAttempts) { zeroBased ->
        val pathA = ALL_STRICT_PATHS.random(random)
        val pathB = ALL_STRICT_PATHS.random(random)
        if (pathA.cells == pathB.cells) return@repeat

        val words = chooseCompatibleWords(dictionary, pathA, pathB, random) ?: return@repeat
        if (words.first == words.second) return@repeat
        val board = blankWeightedBoard(dictionary, random)
        applyWordToPath(board, pathA.cells, words.first)
        applyWordToPath(board, pathB.cells, words.second)

        val legalCount = fastUniqueLegalWordCount(
            board = board,
            dictionary = dictionary,
            stopAbove = INITIAL_MAX_TOTAL_WORDS
        )
        // 5..<10 equals 5..9. Counting stops once the total passes 9, so any larger board reports
        // 10 and fails here.
        if (legalCount in INITIAL_MIN_TOTAL_WORDS..<(INITIAL_MAX_TOTAL_WORDS + 1)) {
            return ConstructedBoardResult(
                board = board,
                seedWords = listOf(words.first, words.second),
                attemptsUsed = zeroBased + 1,
                attemptCap = pairAttempts,
                fallbackUsed = false,
                hitAttemptCap = false
            )
        }
    }

    // Reached when every attempt fails or pairAttempts is zero or less. The same Random continues
    // its sequence.
    return buildCleanFallbackBoard(dictionary, random, pairAttempts)
}

/**
 * The word count is not checked here. With disjoint paths the two words need no shared letters.
 * When no disjoint pair exists, only one word is planted. Both outcomes report attemptsUsed equal
 * to the cap and hitAttemptCap true.
 */
private fun buildCleanFallbackBoard(
    dictionary: Dictionary,
    random: Random,
    attemptCap: Int
): ConstructedBoardResult {
    val board = blankWeightedBoard(dictionary, random)
    val pair = chooseNonOverlappingPathPair(random)
    if (pair != null) {
        val wordA = dictionary.randomSeedWord(random)
        val wordB = dictionary.randomDistinctSeedWord(wordA, random)
        applyWordToPath(board, pair.first.cells, wordA)
        applyWordToPath(board, pair.second.cells, wordB)
        return ConstructedBoardResult(
            board = board,
            seedWords = listOf(wordA, wordB).distinct(),
            attemptsUsed = attemptCap,
            attemptCap = attemptCap,
            fallbackUsed = true,
            hitAttemptCap = true
        )
    }

    val fallbackPath = ALL_STRICT_PATHS.random(random)
    val word = dictionary.randomSeedWord(random)
    applyWordToPath(board, fallbackPath.cells, word)
    return ConstructedBoardResult(
        board = board,
        seedWords = listOf(word),
        attemptsUsed = attemptCap,
        attemptCap = attemptCap,
        fallbackUsed = true,
        hitAttemptCap = true
    )
}

private fun chooseNonOverlappingPathPair(random: Random): Pair<StrictPath, StrictPath>? {
    // Each path is tried as the first in shuffled order and paired with a random path that shares
    // no cell. The result is null only when no two strict paths are disjoint.
    for (pathA in ALL_STRICT_PATHS.shuffled(random)) {
        val candidates = ALL_STRICT_PATHS.filter { pathB ->
            pathB.cells != pathA.cells && !pathsOverlap(pathA.cells, pathB.cells)
        }
        if (candidates.isNotEmpty()) return pathA to candidates.random(random)
    }
    return null
}

/**
 * True when any cell appears in both lists, whatever its position.
 */
private fun pathsOverlap(pathA: List<Pair<Int, Int>>, pathB: List<Pair<Int, Int>>): Boolean =
    pathA.any { cell -> cell in pathB }

private fun chooseCompatibleWords(
    dictionary: Dictionary,
    pathA: StrictPath,
    pathB: StrictPath,
    random: Random
): Pair<String, String>? {
    // A random phase draws wordA and scans every word, from a random start, for a wordB that
    // agrees at the shared positions. An exhaustive scan in dictionary order follows. Null when
    // there are fewer than two seed words or no pair fits.
    if (pathA.cells == pathB.cells) return null
    val words = dictionary.seedWords
    if (words.size < 2) return null

    val overlaps = overlappingIndexPairs(pathA.cells, pathB.cells)
    // For example, 10 seed words give min(40, 20) = 20 random draws.
    val attempts = minOf(MAX_WORD_A_TRIES_PER_PAIR, words.size * 2)
    repeat(attempts) {
        val wordA = words[random.nextInt(words.size)]
        val start = random.nextInt(words.size)
        for (step in words.indices) {
            // The index wraps around; with 10 words, start 7 and step 3 give index 0.
            val wordB = words[(start + step) % words.size]
            if (wordB != wordA && overlapLettersMatch(wordA, wordB, overlaps)) {
                return wordA to wordB
            }
        }
    }
    // This scan finds a compatible pair whenever one exists, at a cost quadratic in the seed-word
    // count.
    for (wordA in words) {
        val wordB = words.firstOrNull { candidate ->
            candidate != wordA && overlapLettersMatch(wordA, candidate, overlaps)
        }
        if (wordB != null) return wordA to wordB
    }
    return null
}

private fun overlappingIndexPairs(
    pathA: List<Pair<Int, Int>>,
    pathB: List<Pair<Int, Int>>
): List<Pair<Int, Int>> {
    // Returns an (index in A, index in B) pair for each shared cell, in A's order. For example,
    // A=[(0,0),(1,1),(2,2)] and B=[(2,2),(1,1)] give [(1,1),(2,0)]. A cell repeated in B keeps its
    // last index.
    if (pathA.isEmpty() || pathB.isEmpty()) return emptyList()
    val indexInB = HashMap<Pair<Int, Int>, Int>().apply {
        pathB.forEachIndexed { i, cell -> put(cell, i) }
    }
    return pathA.mapIndexedNotNull { indexA, cell ->
        val indexB = indexInB[cell] ?: return@mapIndexedNotNull null
        indexA to indexB
    }
}

private fun overlapLettersMatch(
    wordA: String,
    wordB: String,
    overlaps: List<Pair<Int, Int>>
): Boolean = overlaps.all { (indexA, indexB) -> wordA[indexA] == wordB[indexB] }

private fun fastUniqueLegalWordCount(
    board: Array<CharArray>,
    dictionary: Dictionary,
    stopAbove: Int = Int.MAX_VALUE
): Int {
    // 13 is only an initial capacity.
    val seen = HashSet<String>(13)
    // Reads the letters along each strict path and collects those found in acceptanceWords. It
    // returns once the distinct count exceeds stopAbove, so the result is at most stopAbove + 1.
    for (path in ALL_STRICT_PATHS) {
        val word = buildList(WORD_LENGTH) {
            for ((row, col) in path.cells) add(board[row][col])
        }.toCharArray().concatToString()
        if (word in dictionary.acceptanceWords) {
            seen.add(word)
            if (seen.size > stopAbove) return seen.size
        }
    }
    return seen.size
}

private fun measureBoardHealthFast(
    legalWords: List<FoundWord>,
    dictionary: Dictionary
): BoardHealth {
    if (legalWords.isEmpty()) {
        return BoardHealth(totalUniqueWords = 0, commonWordCount = 0, qualityWordCount = 0)
    }
    // Counts use distinct words, so a word matched on two paths counts once in each total.
    val uniqueWords = legalWords.asSequence().map { foundWord -> foundWord.word }.distinct().toList()
    val common = uniqueWords.count { word -> word in dictionary.commonPlayableWords }
    val quality = uniqueWords.count { word -> word in dictionary.qualityPlayableWords }
    return BoardHealth(
        totalUniqueWords = uniqueWords.size,
        commonWordCount = common,
        qualityWordCount = quality
    )
}

private fun sessionAfterCommit(
    current: GameSessionState,
    board: Array<CharArray>,
    acceptedWordWasSeeded: Boolean,
    acceptedWord: String,
    nextCurrentSeedWords: List<String>,
    playedWordReportEntry: PlayedWordReportEntry,
    nextSeed: Long,
    newReplayEvents: List<ReplayEvent> = emptyList()
): GameSessionState {
    val currentAcceptedWord = acceptedWord.trim().uppercase()
    // rewardTier is integer division by 5: 4 words give tier 0, 5 to 9 give 1, and 10 gives 2.
    val nextSuccessfulWords = current.successfulWords + 1
    // copy keeps every field not named here. The trimmed, uppercased word goes into exactly one of
    // the seeded or non-seeded list and counter.
    return current.copy(
        boardRows = board.map(CharArray::concatToString),
        successfulWords = nextSuccessfulWords,
        seededWordsFound = current.seededWordsFound + if (acceptedWordWasSeeded) 1 else 0,
        nonSeededWordsFound = current.nonSeededWordsFound + if (acceptedWordWasSeeded) 0 else 1,
        seededWordsFoundList = if (acceptedWordWasSeeded) current.seededWordsFoundList + currentAcceptedWord else current.seededWordsFoundList,
        nonSeededWordsFoundList = if (acceptedWordWasSeeded) current.nonSeededWordsFoundList else current.nonSeededWordsFoundList + currentAcceptedWord,
        currentSeedWords = nextCurrentSeedWords.distinct(),
        playedWordTimeline = current.playedWordTimeline + playedWordReportEntry,
        rewardTier = nextSuccessfulWords / 5,
        turnNumber = current.turnNumber + 1,
        currentSeed = current.nextRollSeed,
        nextRollSeed = nextSeed,
        replayEvents = current.replayEvents + newReplayEvents
    )
}

/**
 * Returns the index of the strict path equal to [path], paired with a cleared status that is always false,
 * or null when no strict path matches.
 */
fun identifyPathInStrictPaths(path: List<Pair<Int, Int>>): Pair<Int, Boolean>? {
    // A match needs the same cells in the same order, so a reversed path returns null. The first
    // match wins.
    ALL_STRICT_PATHS.forEachIndexed { index, strictPath ->
        if (strictPath.cells == path) {
            return index to false
        }
    }
    return null
}

private fun buildRegenReport(
    nextSession: GameSessionState,
    legalWords: List<FoundWord>,
    selectedCoords: List<Pair<Int, Int>>,
    constructed: ConstructedBoardResult,
    durationMs: Long,
    changedCells: Int,
    finalWordsLabel: String,
    commonWordCount: Int,
    qualityWordCount: Int
): RegenReportEntry {
    // finalScore and uniqueWordCount both use this distinct count, while legalWordCount keeps
    // repeats.
    val uniqueLegalWords = legalWords.map { foundWord -> foundWord.word }.distinct()
    val firstTwoLegalWords = legalWords.take(2)
    // Only the first two matches are compared; fewer than two count as disjoint.
    val firstTwoDisjoint = if (firstTwoLegalWords.size < 2) true else firstTwoLegalWords[0].path.toSet().intersect(firstTwoLegalWords[1].path.toSet()).isEmpty()

    // An empty selection gives 0.0. With no legal words the first-word centroid equals the user's,
    // so the shift is 0 and the bands match.
    val userRowCentroid = if (selectedCoords.isEmpty()) 0.0 else selectedCoords.map { it.first }.average()
    val firstWordRowCentroid = legalWords.firstOrNull()?.path?.let { path -> path.map { it.row }.average() } ?: userRowCentroid
    // For example, selected rows 0,0,1,1,2 average 0.8 and first-word rows 3,3,4,4,4 average 3.6.
    // That gives a shift of 2.8, bands 0 and 2, and sameRowBand false.
    val rowCentroidShift = kotlin.math.abs(firstWordRowCentroid - userRowCentroid).toFloat()

    val userBand = rowBand(userRowCentroid)
    val firstWordBand = rowBand(firstWordRowCentroid)

    return RegenReportEntry(
        turnNumber = nextSession.turnNumber,
        durationMs = durationMs,
        attemptsUsed = constructed.attemptsUsed,
        attemptCap = constructed.attemptCap,
        fastAccepted = !constructed.fallbackUsed,
        fallbackUsed = constructed.fallbackUsed,
        hitAttemptCap = constructed.hitAttemptCap,
        finalScore = uniqueLegalWords.size,
        legalWordCount = legalWords.size,
        uniqueWordCount = uniqueLegalWords.size,
        overlapFree = firstTwoDisjoint,
        changedCells = changedCells,
        centroidShift = rowCentroidShift,
        sameRowBand = userBand == firstWordBand,
        finalWordsLabel = finalWordsLabel,
        commonWordCount = commonWordCount,
        qualityWordCount = qualityWordCount
    )
}

/**
 * Compares the old rows with the new board over fixed indices 0..4, giving a count from 0 to 25.
 */
private fun countChangedCells(previousRows: List<String>, nextBoard: Array<CharArray>): Int {
    var changed = 0
    for (row in 0..4) {
        for (column in 0..4) {
            if (previousRows[row][column] != nextBoard[row][column]) changed++
        }
    }
    return changed
}

/**
 * Each letter is drawn with the dictionary's weights for its column. There are GRID_SIZE rows of
 * WORD_LENGTH columns.
 */
private fun blankWeightedBoard(dictionary: Dictionary, random: Random): Array<CharArray> =
    Array(GRID_SIZE) { row ->
        CharArray(WORD_LENGTH) { column -> dictionary.randomWeightedLetterForColumn(column, random) }
    }

/**
 * Writes word[i] into the path's i-th cell, replacing what was there. The word must be at least as
 * long as the path.
 */
private fun applyWordToPath(board: Array<CharArray>, path: List<Pair<Int, Int>>, word: String) {
    path.forEachIndexed { index, (row, col) ->
        board[row][col] = word[index]
    }
}

/**
 * Under 1.5 gives band 0, from 1.5 to under 3.0 gives 1, and 3.0 or more gives 2. For example, 1.5
 * gives 1, 2.9 gives 1 and 3.0 gives 2.
 */
private fun rowBand(value: Double): Int = when {
    value < 1.5 -> 0
    value < 3.0 -> 1
    else -> 2
}
