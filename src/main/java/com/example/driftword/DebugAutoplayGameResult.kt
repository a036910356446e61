/*
 * An immutable summary of one debug autoplay game, covering timing, turn and cell counts,
 * regeneration latency figures, word and path-shape tallies, bottleneck counts, the stop reason
 * and any anomaly lines.
 */
package com.example.driftword

/**
 * Being a data class, equality, copy and toString cover every field, so adding or reordering
 * fields affects all of them.
 */
data class DebugAutoplayGameResult(
    val gameNumber: Int,
    val initGenerationMs: Long,
    val runtimeMs: Long,
    val turnsCompleted: Int,
    val distinctCellsTouched: Int,
    val avgRegenMs: Long,
    val maxRegenMs: Long,
    val p95RegenMs: Long,
    val uniqueWordsPlayedCount: Int,
    val uniqueWordsSeenCount: Int,
    val flatCount: Int,
    val slantCount: Int,
    val bentCount: Int,
    val zigzagCount: Int,
    val coveredCells: Int,
    val voidCells: Int,
    val hotCells: Int,
    val maxCellHeat: Int,
    val avgCommonWordsAfter: Double,
    val avgQualityWordsAfter: Double,
    val slowBottlenecks: Int,
    val badBottlenecks: Int,
    val seizedBottlenecks: Int,
    val stopReason: String,
    val anomalyLines: List<String>,
)
