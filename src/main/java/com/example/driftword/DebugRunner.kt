package com.example.driftword

import java.util.Locale

fun buildDebugBatchReport(results: List<DebugAutoplayGameResult>): String {
    // This early return also keeps maxOf and average below from running on an empty list.
    if (results.isEmpty()) return "No games completed."

    val games = results.size
    val totalTurns = results.sumOf { it.turnsCompleted }
    val totalRuntimeMs = results.sumOf { it.runtimeMs }
    val avgTurns = totalTurns.toDouble() / games.toDouble()
    val avgRuntime = totalRuntimeMs.toDouble() / games.toDouble()
    val avgRegen = results.map { it.avgRegenMs }.average()
    val maxRegen = results.maxOf { it.maxRegenMs }
    // This is the mean of per-game p95 values, not a percentile over all regen times in the batch.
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
    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
    sb.appendLine("AVERAGES t/g:${"%.1f".format(Locale.ROOT, avgTurns)} rt/g:${"%.0f".format(Locale.ROOT, avgRuntime)}ms")
    sb.appendLine("REGEN ms avg:${"%.1f".format(Locale.ROOT, avgRegen)} p95:${"%.1f".format(Locale.ROOT, p95Regen)} max:$maxRegen")
    sb.appendLine("WORDS uniq:$uniquePlayed/$uniqueSeen com:${"%.1f".format(Locale.ROOT, avgCommon)} qual:${"%.1f".format(Locale.ROOT, avgQuality)}")
    sb.appendLine("SHAPES $shapeSummary")
    sb.append("ANOMALIES slow:$slow bad:$bad seized:$seized")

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

fun percentileLongs(values: List<Long>, fraction: Double): Long {
    if (values.isEmpty()) return 0L
    val sorted = values.sorted()
    // Index rounds down. For example, 10 values at 0.95 give 9 * 0.95 = 8.55, so sorted[8].
    // coerceIn keeps fractions outside 0..1 in range.
    val idx = (sorted.lastIndex * fraction).toInt().coerceIn(0, sorted.lastIndex)
    return sorted[idx]
}
