package com.example.driftword

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/**
 * Board starfield effect, switched off: draws nothing.
 */
@Composable
fun GridStarfieldBackground(
    layout: BoardLayout,
    modifier: Modifier = Modifier,
    starCount: Int = 110,
    speedMultiplier: Float = 1f,
    enabled: Boolean = false,
) {
    // No-op to disable the board effect
}

internal fun spawnStar(
    density: Density,
    graph: LatticeGraph,
    radiusPx: Float,
    screenWidth: Dp,  // Pass screen width for bias calculation
    spread: Boolean = false  // If true, place star anywhere on screen
): GridStar {
    // Much less right-biased: only 25% start from the right
    val startRight = Random.nextFloat() < 0.25f
    
    // Pick an edge based on direction (only use edges that are fully off-screen)
    val screenWidthPx = with(density) { screenWidth.toPx() }
    // A starting edge must have both nodes more than 150 px beyond the left or right screen edge.
    // If the lattice has no such edge, any edge is used and the star may appear on screen.
    val startEdge = if (startRight) {
        // Only rightmost edges (fully off-screen to the right)
        val rightEdges = graph.edges.filter { (e1, e2) ->
            val n1 = graph.nodes[e1]
            val n2 = graph.nodes[e2]
            n1.x > screenWidthPx + 150f && n2.x > screenWidthPx + 150f
        }
        if (rightEdges.isNotEmpty()) {
            rightEdges.random()
        } else {
            // Fallback: any edge
            graph.edges.random()
        }
    } else {
        // Only leftmost edges (fully off-screen to the left)
        val leftEdges = graph.edges.filter { (e1, e2) ->
            val n1 = graph.nodes[e1]
            val n2 = graph.nodes[e2]
            n1.x < -150f && n2.x < -150f
        }
        if (leftEdges.isNotEmpty()) {
            leftEdges.random()
        } else {
            // Fallback: any edge
            graph.edges.random()
        }
    }
    var (start, end) = startEdge
    // Orient the edge so the star heads inward: for a right start the end node is the one further
    // left, and the reverse for a left start.
    if (startRight) {
        if (graph.nodes[end].x > graph.nodes[start].x) {
            end = start.also { start = end }
        }
    } else {
        if (graph.nodes[end].x < graph.nodes[start].x) {
            end = start.also { start = end }
        }
    }
    
    /* Determine speed based on fast and slow limits:
       - Fast limit: 0.25 to 0.5
       - Slow limit: 0.03 to 0.07
       - Most stars in the middle rate of 0.08 to 0.2
       - Probabilistic distribution for stars spawning within this speed range
       - Lengths used in calculation can change based on speed
    */
    val rand = Random.nextFloat()
    // Speed is in pixels per millisecond of frame time: 20% of stars get 0.03–0.07, 65% get
    // 0.08–0.20 and 15% get 0.25–0.50. Length is 500–1000 px times speed / 0.12 clamped to 0.5–3.
    // Speed 0.03 gives 250–500, 0.12 gives 500–1000, and 0.5 clamps to 3, giving 1500–3000.
    val speed = when {
        // Lower limit: 20% of stars in this category with these values
        rand < 0.2f -> 0.03f + Random.nextFloat() * 0.04f
        // 65% of stars in this category with these values
        rand < 0.85f -> 0.08f + Random.nextFloat() * 0.12f
        // Upper limit: 15% of stars in this category with these values
        else -> 0.25f + Random.nextFloat() * 0.25f
    }
    
    // Correction factor for length based on speed
    // Normalize speed to a reference point
    val n = (speed / 0.12f).coerceIn(0.5f, 3.0f)
    
    // If n = 1, no adjustment needed. 
    // If n > 1, star is faster, so it needs to be longer. If n < 1, star is slower, so it needs to be shorter.
    // We scale the base length by this factor.
    val correctedLength = (500f + Random.nextFloat() * 500f) * n
    
    // The head is always the last node. segmentProgress is the distance travelled from the
    // second-to-last node toward it.
    val path = mutableListOf(start, end)
    
    // Build the path forward from the end node
    val safetyLimit = kotlin.math.ceil(correctedLength / radiusPx).toInt() + 5
    
    // The walk adds at most ceil(length / radiusPx) + 5 nodes, e.g. 13 for a length of 600 with
    // radiusPx 75.
    var previous = start
    var current = end
    repeat(safetyLimit) {
        val nextCandidates = graph.adj[current].filter { it != previous }
        // return@repeat skips only this iteration. Because previous and current stay unchanged,
        // every later iteration also finds no candidates, so the path stops growing.
        if (nextCandidates.isEmpty()) return@repeat
        
        // Obey a preferred direction (right-to-left or left-to-right)
        val preferredCandidates = if (startRight) {
            // The 0.1 px margin keeps nodes at the same x out of the preferred set. They are used
            // only when no neighbour lies further in the travel direction.
            nextCandidates.filter { graph.nodes[it].x < graph.nodes[current].x - 0.1f }
        } else {
            nextCandidates.filter { graph.nodes[it].x > graph.nodes[current].x + 0.1f }
        }
        
        val chosenNext = if (preferredCandidates.isNotEmpty()) {
            preferredCandidates.random()
        } else {
            nextCandidates.random()
        }
        
        // Add the node to the path
        path.add(chosenNext)
        previous = current
        current = chosenNext
    }
    
    // For spread mode, advance the star along the path so it appears mid-screen
    var initialProgress: Float
    if (spread) {
        // Let star progress anywhere from 0 to the screen width plus a margin
        val maxProgress = screenWidthPx + 300f
        // Progress of up to screen width plus 300 px is consumed segment by segment, extending the
        // path as it goes, so the star starts partway across the screen. The remainder becomes the
        // progress on the final segment.
        initialProgress = Random.nextFloat() * maxProgress
        
        // Walk along the pre-built path to advance to the correct position
        var remainingProgress = initialProgress
        while (remainingProgress > 0f) {
            val previousIndex = path.size - 2
            val headNode = path.last()
            val n1 = graph.nodes[path[previousIndex]]
            val n2 = graph.nodes[headNode]
            // With segments of at least 1 px, every pass uses up progress, so the loop always
            // ends.
            val segLen = kotlin.math.sqrt((n2.x - n1.x) * (n2.x - n1.x) + (n2.y - n1.y) * (n2.y - n1.y)).coerceAtLeast(1f)
            
            if (remainingProgress < segLen) break
            remainingProgress -= segLen
            
            // Expand to the next node
            val anchor = path[path.size - 1]
            val previousAnchor = path[path.size - 2]
            
            val nextCandidates = graph.adj[anchor].filter { it != previousAnchor }
            if (nextCandidates.isEmpty()) break
            
            val preferredCandidates = if (startRight) {
                nextCandidates.filter { graph.nodes[it].x < graph.nodes[anchor].x - 0.1f }
            } else {
                nextCandidates.filter { graph.nodes[it].x > graph.nodes[anchor].x + 0.1f }
            }
            
            val chosenNext = if (preferredCandidates.isNotEmpty()) {
                preferredCandidates.random()
            } else {
                nextCandidates.random()
            }
            
            path.add(chosenNext)
            
            // Trim anti-tail
            var totalLen = 0f
            var cutIndex = -1
            val maxTailLength = 4f * radiusPx
            for (i in path.size - 2 downTo 0) {
                val nodeA = graph.nodes[path[i]]
                val nodeB = graph.nodes[path[i+1]]
                totalLen += kotlin.math.sqrt((nodeA.x-nodeB.x)*(nodeA.x-nodeB.x) + (nodeA.y-nodeB.y)*(nodeA.y-nodeB.y))
                // Walking back from the head, cutIndex is the first node where the summed length
                // passes the star length plus four radii. Nodes before it lie beyond the drawn
                // tail and are dropped. A cutIndex of 0 or -1 leaves the path unchanged.
                if (totalLen > correctedLength + maxTailLength) {
                    cutIndex = i
                    break
                }
            }
            if (cutIndex > 0) {
                repeat(cutIndex) { path.removeAt(0) }
            }
        }
        initialProgress = remainingProgress
    } else {
        // Fresh spawn by edge always starts at beginning of segment
        initialProgress = 0f
    }
    
    return GridStar(
        nodePath = path,
        segmentProgress = initialProgress,
        baseSpeed = speed,
        length = correctedLength,
        opacity = 0.3f + Random.nextFloat() * 0.4f,
        isRightToLeft = startRight
    )
}

/**
 * The faint lattice is drawn first so the stars appear over it.
 */
private fun DrawScope.drawStarfield(
    graph: LatticeGraph,
    stars: SnapshotStateList<GridStar>,
) {
    // Static grid lines (very faint)
    graph.edges.forEach { (s, e) ->
        drawLine(
            color = DriftWordColors.GoldBase.copy(alpha = 0.08f),
            start = graph.nodes[s],
            end = graph.nodes[e],
            strokeWidth = 1.dp.toPx()
        )
    }

    // Draw stars - forward tails (head leads, tail trails behind)
    // The tail goes backward along the path
    val numPoints = 80  // 80 gradient segments from head to tail
    stars.forEach { star ->
        val segmentLenTarget = star.length / numPoints.toFloat()
        
        var prevP: Offset? = null
        // 81 samples, each length/80 apart, give 80 line pieces running from the head back to the
        // tail.
        for (idx in 0..numPoints) {
            val distFromFront = segmentLenTarget * idx.toFloat()
            // A positive value means this sample lies on the head segment, measured from
            // path[size-2] toward the last node. A negative value means the sample is that many
            // pixels further back, on earlier segments.
            val currentSegRemaining = star.segmentProgress - distFromFront  // compensate for progress already accumulated on current segment
            
            val p = if (currentSegRemaining >= 0f) {
                // On the current active segment
                val n1 = graph.nodes[star.nodePath.last()]
                val n2 = graph.nodes[star.nodePath[star.nodePath.size - 2]]
                val segLen = kotlin.math.sqrt((n1.x-n2.x)*(n1.x-n2.x) + (n1.y-n2.y)*(n1.y-n2.y))
                val t = (currentSegRemaining / segLen).coerceIn(0f, 1f)
                Offset(n2.x + (n1.x-n2.x)*t, n2.y + (n1.y-n2.y)*t)
            } else {
                // Backtrack along previous nodes in the nodePath to get progress
                var remainingDist = -currentSegRemaining
                var pIndex = star.nodePath.size - 2
                var result: Offset? = null
                // The walk stops at index 1. Samples past the first node fall back to that node.
                while (pIndex > 0) {
                    val n1 = graph.nodes[star.nodePath[pIndex]]
                    val n2 = graph.nodes[star.nodePath[pIndex - 1]]
                    val segLen = kotlin.math.sqrt((n1.x-n2.x)*(n1.x-n2.x) + (n1.y-n2.y)*(n1.y-n2.y))
                    if (remainingDist <= segLen) {
                        // t is measured from the earlier node, so remainingDist 0 lands on
                        // nodePath[pIndex] and remainingDist equal to segLen lands on
                        // nodePath[pIndex - 1].
                        val t = 1f - (remainingDist / segLen)
                        result = Offset(n2.x + (n1.x-n2.x)*t, n2.y + (n1.y-n2.y)*t)
                        break
                    }
                    remainingDist -= segLen
                    pIndex--
                }
                // If we ran out of tracked path, linger at the trimmed edge
                result ?: graph.nodes[star.nodePath.first()]
            }
            
            if (prevP != null) {
                val i = idx - 1
                val pt0 = i.toFloat() / numPoints.toFloat()
                
                // Fade-in for first 4 segments
                val fadeInWeight = if (i < 4) idx.toFloat() / 5f else 1f
                // The first four pieces fade in with weights 0.2, 0.4, 0.6 and 0.8. After that,
                // alpha falls linearly with distance from the head.
                val alpha = star.opacity * fadeInWeight * (1f - pt0)
                // Width runs from 1.2 dp to 2.0 dp, e.g. piece 4 is 0.95 × 0.8 + 1.2 = 1.96 dp and
                // piece 79 is about 1.21 dp.
                val wPx = (fadeInWeight * (1f - pt0) * 0.8f + 1.2f).dp.toPx()
                
                drawLine(
                    color = DriftWordColors.GoldHot.copy(alpha = alpha),
                    start = prevP,
                    end = p,
                    strokeWidth = wPx,
                    cap = StrokeCap.Round
                )
            }
            prevP = p
        }
    }
}

private suspend fun runStarfield(
    enabled: Boolean,
    stars: SnapshotStateList<GridStar>,
    density: Density,
    starCount: Int,
    screenWidth: Dp,
    screenHeight: Dp,
    graph: LatticeGraph,
    radiusPx: Float,
    speedMultiplier: Float,
) {
    // When disabled, the list is emptied and the frame loop never starts.
    if (!enabled) {
        stars.clear()
        return
    }
    val w = with(density) { screenWidth.toPx() }
    val h = with(density) { screenHeight.toPx() }
    
    // Initialize stars with spread on startup
    stars.clear()
    repeat(starCount) { 
        stars.add(spawnStar(density, graph, radiusPx, screenWidth, spread = true))
    }

    var last = 0L
    val offscreenMargin = 120f
    while (true) {
        // The first frame only records its timestamp, so no delta is ever taken against zero.
        withFrameNanos { t ->
            if (last == 0L) {
                last = t
                return@withFrameNanos
            }
            // The frame delta is in milliseconds and capped at 50, so after a stalled frame a star
            // moves at most 50 × baseSpeed × multiplier, e.g. 25 px at speed 0.5.
            val dt = ((t - last) / 1_000_000f).coerceAtMost(50f)
            last = t

            // Stars are replaced in place, so the count stays at starCount.
            val size = stars.size
            for (i in 0 until size) {
                val s = stars[i]
                
                // Advance progress along the pre-calculated path
                // Track if we went off-node to detect dead ends
                var progress = s.segmentProgress + (s.baseSpeed * speedMultiplier * dt)
                // This is a working copy. The result is written back through stars[i] so the
                // snapshot list receives a new element.
                val path = s.nodePath.toMutableList()
                var segmentsAdvanced = 0
                var isDeadEnd = false
                
                // At most five segments are crossed per frame. Leftover progress carries into the
                // next frame.
                while (path.size >= 2 && segmentsAdvanced < 5) {
                    val n1 = graph.nodes[path[path.size - 2]]
                    val n2 = graph.nodes[path.last()]
                    val segLen = kotlin.math.sqrt((n2.x - n1.x) * (n2.x - n1.x) + (n2.y - n1.y) * (n2.y - n1.y)).coerceAtLeast(1f)
                    
                    if (progress < segLen) break  // still on current segment
                    progress -= segLen
                    segmentsAdvanced++
                    
                    // Expand to the next node
                    val anchor = path[path.size - 1]
                    val previousAnchor = path[path.size - 2]
                    
                    val nextCandidates = graph.adj[anchor].filter { it != previousAnchor }
                    // A star with nowhere to go is respawned only when the dead-end node lies
                    // beyond the off-screen margin. Otherwise it keeps its progress and retries
                    // next frame.
                    if (nextCandidates.isEmpty()) {
                        val node = graph.nodes[anchor]
                        isDeadEnd = node.x < -offscreenMargin || node.x > w + offscreenMargin ||
                                    node.y < -offscreenMargin || node.y > h + offscreenMargin
                        break
                    }
                    
                    val preferredCandidates = if (s.isRightToLeft) {
                        nextCandidates.filter { graph.nodes[it].x < graph.nodes[anchor].x - 0.1f }
                    } else {
                        nextCandidates.filter { graph.nodes[it].x > graph.nodes[anchor].x + 0.1f }
                    }
                    
                    val chosenNext = if (preferredCandidates.isNotEmpty()) {
                        preferredCandidates.random()
                    } else {
                        nextCandidates.random()
                    }
                    
                    // Add the node to the path
                    path.add(chosenNext)
                    
                    // Trim anti-tail
                    var totalLen = 0f
                    var cutIndex = -1
                    val maxTailLength = 4f * radiusPx
                    for (j in path.size - 2 downTo 0) {
                        val nodeA = graph.nodes[path[j]]
                        val nodeB = graph.nodes[path[j+1]]
                        totalLen += kotlin.math.sqrt((nodeA.x-nodeB.x)*(nodeA.x-nodeB.x) + (nodeA.y-nodeB.y)*(nodeA.y-nodeB.y))
                        // Same trimming as in spawnStar: keep only as much path behind the head as
                        // the tail can cover, plus four radii.
                        if (totalLen > s.length + maxTailLength) {
                            cutIndex = j
                            break
                        }
                    }
                    if (cutIndex > 0) {
                        repeat(cutIndex) { path.removeAt(0) }
                    }
                }
                
                // If hit a dead end off-screen, respawn at edge
                if (isDeadEnd) {
                    stars[i] = spawnStar(density, graph, radiusPx, screenWidth, spread = false)
                    continue
                }

                // Cull off-screen
                val onScreenNodes = path.count { id ->
                    val node = graph.nodes[id]
                    node.x in -offscreenMargin..(w+offscreenMargin) && 
                    node.y in -offscreenMargin..(h+offscreenMargin)
                }
                
                // A star is replaced only when no path node lies within the margin and both path
                // ends sit past the side it travels toward, or both lie above or both below the
                // screen. A star still entering from behind is kept.
                if (onScreenNodes == 0) {
                    val nStart = graph.nodes[path.first()]
                    val nEnd = graph.nodes[path.last()]
                    val offscreenH = if (s.isRightToLeft) {
                        nEnd.x < -offscreenMargin && nStart.x < -offscreenMargin
                    } else {
                        nEnd.x > w + offscreenMargin && nStart.x > w + offscreenMargin
                    }
                    val offscreenV = (nEnd.y < -offscreenMargin && nStart.y < -offscreenMargin) ||
                                     (nEnd.y > h + offscreenMargin && nStart.y > h + offscreenMargin)
                    
                    if (offscreenH || offscreenV) {
                        stars[i] = spawnStar(density, graph, radiusPx, screenWidth, spread = false)
                        continue
                    }
                }
                
                stars[i] = s.copy(
                    nodePath = path,
                    segmentProgress = progress
                )
            }
        }
    }
}
