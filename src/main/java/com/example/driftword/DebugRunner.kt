/*
 * Runs debug autoplay and summarises it. runDebugAutoplayGame plays one game, updates the shared
 * metrics and returns a per-game result with regen timings, word and shape counts and bottleneck
 * lines; percentileLongs gives it the p95 figure. buildDebugBatchReport folds those results into a
 * six-line report plus anomaly samples.
 */
package com.example.driftword

import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/**
 * Counts are summed across games, and max is the largest per-game max. The regen, p95, common and
 * quality figures are means of per-game values, so each game weighs the same whatever its turn
 * count. A game with no refill reports has NaN common and quality averages, which carry into these
 * means.
 */
fun buildDebugBatchReport(results: List<DebugAutoplayGameResult>): String {
    // Without this return, maxOf would throw on an empty list.
    if (results.isEmpty()) return "No games completed."

    val games = results.size
    val totalTurns = results.sumOf { it.turnsCompleted }
    val totalRuntimeMs = results.sumOf { it.runtimeMs }
    val avgTurns = totalTurns.toDouble() / games.toDouble()
    val avgRuntime = totalRuntimeMs.toDouble() / games.toDouble()
    val avgRegen = results.map { it.avgRegenMs }.average()
    val maxRegen = results.maxOf { it.maxRegenMs }
    val p95Regen = results.map { it.p95RegenMs }.average()
    val uniquePlayed = results.sumOf { it.uniqueWordsPlayedCount }
    val uniqueSeen = results.sumOf { it.uniqueWordsSeenCount }
    val flat = results.sumOf { it.flatCount }
    val slant = results.sumOf { it.slantCount }
    val bent = results.sumOf { it.bentCount }
    val zigzag = results.sumOf { it.zigzagCount }
    val avgCommon = results.map { it.avgCommonWordsAfter }.average()
    val avgQuality = results.map { it.avgQualityWordsAfter }.average()
    val slow = results.sumOf { it.slowBottlenecks }
    val bad = results.sumOf { it.badBottlenecks }
    val seized = results.sumOf { it.seizedBottlenecks }
    val shapeSummary = listOf("F" to flat, "S" to slant, "B" to bent, "Z" to zigzag)
        .joinToString(" ") { "${it.first}:${it.second}" }

    val sb = StringBuilder()
    sb.appendLine("SUMMARY g:$games t:$totalTurns rt:${totalRuntimeMs}ms")
    // Locale.ROOT keeps a dot as the decimal separator; for example, 250 turns over 3 games prints
    // t/g:83.3.
    sb.appendLine("AVERAGES t/g:${"%.1f".format(Locale.ROOT, avgTurns)} rt/g:${"%.0f".format(Locale.ROOT, avgRuntime)}ms")
    sb.appendLine("REGEN ms avg:${"%.1f".format(Locale.ROOT, avgRegen)} p95:${"%.1f".format(Locale.ROOT, p95Regen)} max:$maxRegen")
    sb.appendLine("WORDS uniq:$uniquePlayed/$uniqueSeen com:${"%.1f".format(Locale.ROOT, avgCommon)} qual:${"%.1f".format(Locale.ROOT, avgQuality)}")
    sb.appendLine("SHAPES $shapeSummary")
    sb.append("ANOMALIES slow:$slow bad:$bad seized:$seized")

    // Anomaly lines from all games are kept in order, with exact duplicates dropped and at most
    // 100 kept.
    val sampleLines = results
        .flatMap { it.anomalyLines }
        .distinct()
        .take(100)
    if (sampleLines.isNotEmpty()) {
        sb.append("\n\nANOMALY SAMPLES:\n")
        sb.append(sampleLines.joinToString("\n"))
    }
    return sb.toString()
}

/**
 * Truncated nearest rank on a sorted copy: 10 values at 0.95 give index floor(9 * 0.95) = 8, the
 * second largest. Empty input gives 0, and coerceIn keeps out-of-range fractions in bounds.
 */
fun percentileLongs(values: List<Long>, fraction: Double): Long {
    if (values.isEmpty()) return 0L
    val sorted = values.sorted()
    val idx = (sorted.lastIndex * fraction).toInt().coerceIn(0, sorted.lastIndex)
    return sorted[idx]
}

/**
 * Plays one autoplay game of [profile]: each turn lists the board's words, picks one with
 * chooseAutoplayWord, hands the board and the word's ghost path to onTurn at the pace of [speed],
 * then commits the word and hands the commit to onCommit. The game stops after turnsPerGame turns,
 * on a board with no legal word ("seized"), or once the run started at runStartMs passes its
 * runtimeCapMs. [metrics] is reset for the game and follows every turn.
 */
suspend fun runDebugAutoplayGame(
    dictionary: Dictionary,
    gameNumber: Int,
    profile: DebugRunProfile,
    speed: DebugPlaybackSpeed,
    runStartMs: Long,
    metrics: DebugAutoplayMetrics,
    onTurn: (GameSessionState, List<LegalWordMatch>, List<HexCellModel>) -> Unit,
    onCommit: (CommitResult) -> Unit,
): DebugAutoplayGameResult {
    // currentTurn back at 0 is also the loop counter, and leftover coverage would skew this game's
    // cell figures.
    metrics.reset()
    metrics.currentGame = gameNumber
    val gameStartMs = System.currentTimeMillis()
    // Only this session fetch and copy are timed as initGenerationMs.
    var session = debugCurrentSession(dictionary).let { it.copy(initialSeed = it.currentSeed) }
    val initGenerationMs = System.currentTimeMillis() - gameStartMs
    val regenReports = mutableListOf<RegenReportEntry>()
    val playedWords = mutableSetOf<String>()
    val seenWords = mutableSetOf<String>()
    val touchedCells = mutableSetOf<Pair<Int, Int>>()
    var previousPath = emptyList<Pair<Int, Int>>()
    // Stays "turns" unless the runtime cap or a seized board ends the loop.
    var stopReason = "turns"
    while (metrics.currentTurn < profile.turnsPerGame) {
        // Also where a cancelled run stops.
        yield()
        // The cap counts from the run's start, not the game's, so a late game may stop after few
        // turns.
        if (System.currentTimeMillis() - runStartMs >= profile.runtimeCapMs) {
            stopReason = "runtime cap"
            break
        }
        // Every listed word counts as seen, whether played or not.
        val legalWords = debugLegalWords(session, dictionary)
        seenWords += legalWords.map { it.word }
        val choice = chooseAutoplayWord(legalWords, previousPath, touchedCells)
        if (choice == null) {
            stopReason = "seized"
            break
        }
        val ghostPath = buildGhostPath(session.boardRows, choice.path)
        // An instant selection shows the whole path at once, else it grows a cell per step.
        for (step in if (speed.instantSelection) listOf(ghostPath.size) else 1..ghostPath.size) {
            // A 4-cell path at stepped speed calls onTurn with 1, 2, 3 and 4 cells, waiting
            // selectionStepMs after each call; INSTANT calls it once with all 4.
            onTurn(session, legalWords, ghostPath.take(step))
            delay(speed.selectionStepMs)
        }
        delay(speed.acceptedFlashMs)
        // The returned session replaces the current one for the next turn.
        val commit = commitAcceptedSubmission(session, ghostPath, dictionary)
        session = commit.nextSession
        // Only commits that carry a regen report feed the timings and bottleneck checks.
        commit.regenReport?.let { regenReports += it }
        playedWords += choice.word
        touchedCells += choice.path
        previousPath = choice.path
        // Cell (2, 3) bumps entry 2 * 5 + 3 = 13.
        choice.path.forEach { (row, column) -> metrics.coverageCounts[row * 5 + column]++ }
        // Any label other than the three named counts as zigzag.
        when (describePathShape(choice.path)) {
            "flat" -> metrics.flatCount++
            "slant" -> metrics.slantCount++
            "bent" -> metrics.bentCount++
            else -> metrics.zigzagCount++
        }
        // The average is recomputed over all reports so far; with none yet, NaN.toLong() gives 0.
        metrics.currentTurn++
        metrics.runningAvgRegenMs = regenReports.map { it.durationMs }.average().toLong()
        metrics.runningUniquePlayed = playedWords.size
        metrics.runningUniqueSeen = seenWords.size
        // onCommit runs after the metrics update, so it sees this turn's counts.
        onCommit(commit)
        delay(speed.postTurnDelayMs)
    }
    // A refill is a bottleneck when it used over half its attempts (slow), fell back to the clean
    // board (bad) or left no legal word (seized).
    val anomalies = regenReports.mapNotNull { report ->
        val kind = when {
            // Each report gets the first matching kind, so a zero-word refill is seized even if it
            // also fell back. With attemptCap 20, 11 attempts is slow and 10 is not.
            report.legalWordCount == 0 -> "seized"
            report.fallbackUsed -> "bad"
            report.attemptsUsed > report.attemptCap / 2 -> "slow"
            else -> return@mapNotNull null
        }
        kind to "G$gameNumber T${report.turnNumber} $kind ${report.durationMs}ms tries:${report.attemptsUsed}/${report.attemptCap} ${report.finalWordsLabel}"
    }
    // avgRegenMs reuses the running average, which already spans every report.
    val regenMs = regenReports.map { it.durationMs }
    // The coverage figures reflect this game alone only because of the reset at the start.
    return DebugAutoplayGameResult(
        gameNumber = gameNumber,
        initGenerationMs = initGenerationMs,
        runtimeMs = System.currentTimeMillis() - gameStartMs,
        turnsCompleted = metrics.currentTurn,
        distinctCellsTouched = touchedCells.size,
        avgRegenMs = metrics.runningAvgRegenMs,
        maxRegenMs = regenMs.maxOrNull() ?: 0L,
        p95RegenMs = percentileLongs(regenMs, 0.95),
        uniqueWordsPlayedCount = playedWords.size,
        uniqueWordsSeenCount = seenWords.size,
        flatCount = metrics.flatCount,
        slantCount = metrics.slantCount,
        bentCount = metrics.bentCount,
        zigzagCount = metrics.zigzagCount,
        coveredCells = metrics.coveredCells,
        voidCells = metrics.voidCells,
        hotCells = metrics.hotCells,
        maxCellHeat = metrics.maxCellHeat,
        avgCommonWordsAfter = regenReports.map { it.commonWordCount }.average(),
        avgQualityWordsAfter = regenReports.map { it.qualityWordCount }.average(),
        slowBottlenecks = anomalies.count { it.first == "slow" },
        badBottlenecks = anomalies.count { it.first == "bad" },
        seizedBottlenecks = anomalies.count { it.first == "seized" },
        stopReason = stopReason,
        anomalyLines = anomalies.map { it.second },
    )
}
