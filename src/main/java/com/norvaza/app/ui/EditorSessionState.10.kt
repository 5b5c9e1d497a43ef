/*
 * Finds closed shapes among the active page's line annotations, all read through
 * getActivePageAnnotations().shapes. It tests whether a point lies inside a cluster of connected
 * segments, finds the nearest endpoint of a plain two-point line, and searches for existing lines
 * that close a polygon with a newly drawn segment. The loop search runs a depth-first walk through
 * candidate lines and keeps the best-scoring chain. Its corners are then refined by intersecting
 * neighbouring segments.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.Point2D
import kotlin.math.abs
import kotlin.math.hypot

class EditorSessionState {
    companion object {
        /**
         * Caps the depth of the loop search, so a chain never grows past 16 existing segments.
         */
        private const val CLOSE_MAX_CHAIN_LENGTH = 16
    }

    /**
     * Endpoints within tol of each other are merged into one graph vertex, and indices missing
     * from shapes are skipped; fewer than three distinct vertices always gives false.
     */
    private fun isPointInsideConnectedCluster(pt: Offset, cluster: Set<Int>, tol: Float): Boolean {
        val vertices = ArrayList<Offset>()
        val adjacency = mutableMapOf<Int, MutableList<Int>>()
        for (cIdx in cluster) {
            val sh = getActivePageAnnotations().shapes.getOrNull(cIdx) ?: continue
            val u = getOrAddVertex(vertices, tol, Offset(sh.x, sh.y))
            val v = getOrAddVertex(vertices, tol, Offset(sh.x2, sh.y2))
            // A segment whose two ends merge into one vertex adds no edge, so the adjacency lists
            // never hold self-loops.
            if (u != v) {
                adjacency.getOrPut(u) { mutableListOf() }.add(v)
                adjacency.getOrPut(v) { mutableListOf() }.add(u)
            }
        }

        if (vertices.size < 3) return false

        val deg1 = vertices.indices.filter { (adjacency[it]?.size ?: 0) == 1 }
        val maxDeg = vertices.indices.maxOfOrNull { adjacency[it]?.size ?: 0 } ?: 0

        // A simple path or cycle can be walked in order; anything else falls back to the convex hull
        if (maxDeg <= 2 && (deg1.isEmpty() || deg1.size == 2)) {
            // In a cycle every vertex has degree 2, so the walk starts at vertex 0; in a path it
            // starts at a degree-1 end. Only the component reached from start is walked.
            val start = deg1.firstOrNull() ?: 0
            val ordered = ArrayList<Point2D>()
            val visited = mutableSetOf<Int>()
            var cur = start
            var prev = -1
            while (cur >= 0 && cur !in visited) {
                visited.add(cur)
                ordered.add(Point2D(vertices[cur].x, vertices[cur].y))
                // The walk moves to a neighbour that is neither the previous nor an already
                // visited vertex. For a triangle 0-1-2 it visits 0, 1, 2; at 2 the neighbours are
                // 1 (prev) and 0 (visited), so next is -1 and the walk stops with three points.
                val next = adjacency[cur]?.firstOrNull { it != prev && it !in visited } ?: -1
                prev = cur; cur = next
            }
            // If the walk gave fewer than three points, control falls through to the convex hull
            // test.
            if (ordered.size >= 3) return isPointInPolygon(pt, ordered)
        }

        val hull = computeConvexHull(vertices)
        return hull.size >= 3 && isPointInPolygon(pt, hull)
    }

    /**
     * Scans linearly and the first vertex within tol wins, so the merged result depends on the
     * order of the shapes.
     */
    private fun getOrAddVertex(vertices: MutableList<Offset>, tol: Float, v: Offset): Int {
        val existing = vertices.indexOfFirst { hypot((it.x - v.x).toDouble(), (it.y - v.y).toDouble()) <= tol }
        if (existing >= 0) return existing
        vertices.add(v)
        return vertices.lastIndex
    }

    /**
     * Even-odd ray casting: a ray toward +x is cast from pt, and the result flips on every polygon
     * edge it crosses.
     */
    private fun isPointInPolygon(pt: Offset, pts: List<Point2D>): Boolean {
        if (pts.size < 3) return false
        var inside = false
        var j = pts.lastIndex
        for (i in pts.indices) {
            val xi = pts[i].x; val yi = pts[i].y
            val xj = pts[j].x; val yj = pts[j].y
            val dy = yj - yi
            // Edges with equal y never pass the crossing test, so this clamp only keeps the
            // division finite for nearly flat edges.
            val safeDy = if (abs(dy) > 1e-5f) dy else 1e-5f
            val intersect = ((yi > pt.y) != (yj > pt.y)) &&
                    (pt.x < (xj - xi) * (pt.y - yi) / safeDy + xi)
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    // Находит ближайшую концевую точку существующей прямой
    fun findNearestLineEndpoint(pt: Offset, maxDist: Float, excludePt: Offset? = null): Offset? {
        // Starting at maxDist means only endpoints within maxDist can be returned. Because the
        // test is <=, the shape with the lowest index wins a tie.
        var bestDist = maxDist
        var bestPt: Offset? = null
        for (sh in getActivePageAnnotations().shapes.asReversed()) {
            if (sh.type != "line") continue
            if (!sh.points.isNullOrEmpty()) continue   // только простые двухточечные линии
            for (ep in listOf(Offset(sh.x, sh.y), Offset(sh.x2, sh.y2))) {
                // Endpoints within 3 units of excludePt are ignored, so the point being dragged
                // cannot snap to itself.
                if (excludePt != null && hypot((ep.x - excludePt.x).toDouble(), (ep.y - excludePt.y).toDouble()) < 3.0) continue
                val d = hypot((pt.x - ep.x).toDouble(), (pt.y - ep.y).toDouble()).toFloat()
                if (d <= bestDist) { bestDist = d; bestPt = ep }
            }
        }
        return bestPt
    }

    // Нормальное пересечение двух сегментов (line–line). Если не найдено — возвращаем p2 как угол.
    private fun computeCornerVertex(p1: Offset, p2: Offset, p3: Offset, p4: Offset, maxSnapDist: Float): Offset {
        // Segments whose ends already meet within 3 units keep p2 unchanged.
        if (hypot((p2.x - p3.x).toDouble(), (p2.y - p3.y).toDouble()) <= 3.0) return p2
        val d1x = p2.x - p1.x; val d1y = p2.y - p1.y
        val d2x = p4.x - p3.x; val d2y = p4.y - p3.y
        // The denominator is the cross product of the two directions; near zero the lines are
        // parallel and p2 is returned.
        val denom = d1x * d2y - d1y * d2x
        if (abs(denom) > 1e-3f) {
            val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
            val ix = p1.x + t * d1x; val iy = p1.y + t * d1y
            val distToP2 = hypot((ix - p2.x).toDouble(), (iy - p2.y).toDouble()).toFloat()
            val distToP3 = hypot((ix - p3.x).toDouble(), (iy - p3.y).toDouble()).toFloat()
            // The intersection of the infinite lines is kept only if it lies within 1.3 times
            // maxSnapDist of both p2 and p3. Example: p1=(0,0), p2=(10,0), p3=(12,2), p4=(12,20)
            // give denom 180 and t=1.2. The point is (12,0), 2 units from each end, so it is
            // accepted.
            if (distToP2 <= maxSnapDist * 1.3f && distToP3 <= maxSnapDist * 1.3f) return Offset(ix, iy)
        }
        return p2
    }

    fun findClosableLineLoop(
        newStartPt: Offset,
        newEndPt: Offset,
        cornerTol: Float,
        closeTol: Float,
        excludeShapeIndex: Int = -1
    ): ClosedLineLoopMatch? {
        // A new segment shorter than 10 units never closes a loop.
        if (hypot((newEndPt.x - newStartPt.x).toDouble(), (newEndPt.y - newStartPt.y).toDouble()).toFloat() < 10f) return null

        data class DirectedSeg(val index: Int, val start: Offset, val end: Offset)

        val shapes = getActivePageAnnotations().shapes
        // Candidates are ordered newest first. They exclude excludeShapeIndex, polylines and lines
        // of length 4 or less.
        val candidates = shapes.indices.reversed().mapNotNull { i ->
            if (i == excludeShapeIndex) return@mapNotNull null
            val sh = shapes[i]
            if (sh.type != "line" || !sh.points.isNullOrEmpty()) return@mapNotNull null
            val a = Offset(sh.x, sh.y)
            val b = Offset(sh.x2, sh.y2)
            if (hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) <= 4.0) return@mapNotNull null
            Triple(i, a, b)
        }
        if (candidates.size < 2) return null

        // Shoelace sum: returns twice the absolute polygon area.
        fun polygonDoubleArea(pts: List<Offset>): Float {
            if (pts.size < 3) return 0f
            var s = 0f
            for (j in pts.indices) {
                val a = pts[j]
                val b = pts[(j + 1) % pts.size]
                s += a.x * b.y - b.x * a.y
            }
            return abs(s)
        }

        var bestChain: List<DirectedSeg>? = null
        var bestScore = Float.MAX_VALUE

        // The chain grows backwards from newStartPt. Each added segment's end touches the previous
        // segment's start, and the last segment's start is the open end.
        fun searchLoops(
            currentChainReversed: List<DirectedSeg>,
            usedIndices: Set<Int>
        ) {
            val openStart = currentChainReversed.last().start

            // 1) Попытка замкнуть цепочку на конец новой линии
            if (currentChainReversed.size >= 2) {
                val closeDist = hypot(
                    (newEndPt.x - openStart.x).toDouble(),
                    (newEndPt.y - openStart.y).toDouble()
                ).toFloat()

                if (closeDist <= closeTol) {
                    val chainForward = currentChainReversed.asReversed()
                    val previewPts = chainForward.map { it.start } + newStartPt
                    val area2 = polygonDoubleArea(previewPts)

                    // Requiring a doubled area above 120 rejects nearly collinear or tiny loops.
                    if (area2 > 120f) {
                        // A smaller closing gap and a longer chain score better, with the length
                        // bonus capped at 12. Example: gap 5 with 3 segments scores 0.5, while gap
                        // 2 with 2 segments scores -1 and wins. Because < is strict, the first
                        // chain found keeps a tie.
                        val score = closeDist - chainForward.size.coerceAtMost(8) * 1.5f
                        if (score < bestScore) {
                            bestScore = score
                            bestChain = chainForward
                        }
                    }
                }
            }

            if (currentChainReversed.size >= CLOSE_MAX_CHAIN_LENGTH) return

            // 2) Попытка продолжить цепочку
            for ((idx, a, b) in candidates) {
                if (idx in usedIndices) continue

                val dToB = hypot(
                    (openStart.x - b.x).toDouble(),
                    (openStart.y - b.y).toDouble()
                ).toFloat()
                val dToA = hypot(
                    (openStart.x - a.x).toDouble(),
                    (openStart.y - a.y).toDouble()
                ).toFloat()

                // The nearer endpoint decides orientation, with b preferred on equal distance, so
                // the segment's end lies at the open start.
                if (dToB <= cornerTol && dToB <= dToA) {
                    searchLoops(currentChainReversed + DirectedSeg(idx, a, b), usedIndices + idx)
                } else if (dToA <= cornerTol) {
                    searchLoops(currentChainReversed + DirectedSeg(idx, b, a), usedIndices + idx)
                }
            }
        }

        for ((idx, a, b) in candidates) {
            val dEndToB = hypot((newStartPt.x - b.x).toDouble(), (newStartPt.y - b.y).toDouble()).toFloat()
            val dEndToA = hypot((newStartPt.x - a.x).toDouble(), (newStartPt.y - a.y).toDouble()).toFloat()

            // Unlike the extension step, both orientations are seeded when both endpoints lie
            // within cornerTol.
            if (dEndToB <= cornerTol && dEndToB <= dEndToA) {
                searchLoops(listOf(DirectedSeg(idx, a, b)), usedIndices = setOf(idx))
            }
            if (dEndToA <= cornerTol) {
                searchLoops(listOf(DirectedSeg(idx, b, a)), usedIndices = setOf(idx))
            }
        }

        val chain = bestChain ?: return null

        val finalVertices = mutableListOf<Offset>()
        // chain.first() is the last segment added, and its start lies near newEndPt, so this
        // corner joins the new line to it.
        val firstCorner = computeCornerVertex(newStartPt, newEndPt, chain.first().start, chain.first().end, cornerTol)
        finalVertices.add(firstCorner)

        // Neighbouring segments meet where chain[i].end touches chain[i + 1].start.
        for (i in 0 until chain.lastIndex) {
            finalVertices.add(
                computeCornerVertex(chain[i].start, chain[i].end, chain[i + 1].start, chain[i + 1].end, cornerTol)
            )
        }

        // The seed segment ends near newStartPt. Its corner uses the new line's direction from
        // newStartPt toward firstCorner.
        val lastCorner = computeCornerVertex(chain.last().start, chain.last().end, newStartPt, firstCorner, cornerTol)
        finalVertices.add(lastCorner)

        return ClosedLineLoopMatch(
            chain.map { it.index },
            finalVertices,
            lastCorner,
            firstCorner
        )
    }

}
