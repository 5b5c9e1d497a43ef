/*
 * Replaces a ring of connected plain line shapes on the active page with a single polygon shape.
 * It gathers the cluster from a seed index, snaps endpoints within tol onto shared vertices,
 * checks that every vertex has exactly two neighbours, and walks the ring to order them. Vertices
 * lying almost on the chord between their neighbours are then dropped. Finally the line shapes are
 * deleted, the polygon is appended with the first segment's style, it is selected in move mode,
 * and the page is stored in the per-page map.
 */
package com.norvaza.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation

class EditorSessionState {
    /** Annotations indexed by page number */
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()

    /**
     * If the line cluster connected to [seedShapeIdx] forms a simple closed ring of at least three
     * plain line segments (no points), replaces that cluster with one polygon.
     * Returns true when the polygon was created.
     */
    fun tryCloseSealedClusterIntoPolygon(seedShapeIdx: Int, tol: Float): Boolean {
        val cluster = findConnectedLineCluster(seedShapeIdx, tol)
        // Fewer than three members cannot close a ring, so this returns false with nothing
        // changed.
        if (cluster.size < 3) return false
        val segs = cluster.mapNotNull { idx ->
            val s = activePageAnnotations.shapes.getOrNull(idx) ?: return@mapNotNull null
            if (s.type != "line" || !s.points.isNullOrEmpty()) return@mapNotNull null
            idx to s
        }
        // An out-of-range index, a non-line shape or a line with points makes the counts differ,
        // so the whole cluster is rejected.
        if (segs.size != cluster.size) return false

        // Build vertex graph and verify every node has degree 2 (simple closed ring).
        val verts = mutableListOf<Offset>()
        fun getOrAdd(pt: Offset): Int {
            // Linear search reuses the first vertex within tol; with tol 1, endpoints (0,0) and
            // (0.5,0) share one vertex.
            val i = verts.indexOfFirst { Math.hypot((it.x - pt.x).toDouble(), (it.y - pt.y).toDouble()) <= tol }
            if (i >= 0) return i
            verts.add(pt)
            return verts.lastIndex
        }
        val adj = LinkedHashMap<Int, MutableList<Int>>()
        for ((_, s) in segs) {
            val a = getOrAdd(Offset(s.x, s.y))
            val b = getOrAdd(Offset(s.x2, s.y2))
            // Both ends snapping to one vertex would give a self-loop, which cannot be part of a
            // simple ring.
            if (a == b) return false
            adj.getOrPut(a) { mutableListOf() }.add(b)
            adj.getOrPut(b) { mutableListOf() }.add(a)
        }
        if (verts.size < 3 || adj.size != verts.size) return false
        // A triangle gives every vertex degree 2, while a branch or a dangling end breaks this
        // rule.
        if (adj.values.any { it.size != 2 }) return false

        val ordered = mutableListOf<Offset>()
        val visitedV = mutableSetOf<Int>()
        var cur = 0
        var prev = -1
        // Walks from vertex 0 without stepping back to prev; two separate rings leave ordered
        // short and fail below.
        while (ordered.size < verts.size) {
            ordered.add(verts[cur])
            visitedV.add(cur)
            val nbrs = adj[cur] ?: return false
            val next = nbrs.firstOrNull { it != prev } ?: break
            if (next in visitedV) {
                // Reaching vertex 0 again only counts as closing once every vertex has been added.
                if (next == 0 && ordered.size == verts.size) break
                return false
            }
            prev = cur
            cur = next
        }
        if (ordered.size != verts.size) return false

        // Drop redundant vertices: merge any vertex that lies within 3 units of the segment
        // between its neighbors, until stable.
        val cleaned = ordered.toMutableList()
        var removedAny = true
        while (removedAny && cleaned.size > 3) {
            removedAny = false
            for (idx in cleaned.indices) {
                val n = cleaned.size
                val prev = cleaned[(idx - 1 + n) % n]
                val mid = cleaned[idx]
                val next = cleaned[(idx + 1) % n]
                // With neighbours (0,0) and (10,0), mid (5,1) is 1 unit away and is removed; the
                // scan restarts because removal shifts indices.
                if (distToSegment(mid.x, mid.y, prev.x, prev.y, next.x, next.y) <= 3f) {
                    cleaned.removeAt(idx)
                    removedAny = true
                    break
                }
            }
        }
        if (cleaned.size < 3) return false

        val ref = segs.first().second
        val minX = cleaned.minOf { it.x }
        val maxX = cleaned.maxOf { it.x }
        val minY = cleaned.minOf { it.y }
        val maxY = cleaned.maxOf { it.y }
        // Removing from the highest index down keeps the lower indices valid.
        for (i in cluster.sortedDescending()) {
            if (i >= 0 && i < activePageAnnotations.shapes.size) {
                activePageAnnotations.shapes.removeAt(i)
            }
        }
        // x, y, x2 and y2 hold the bounding box of the cleaned vertices.
        activePageAnnotations.shapes.add(
            ShapeAnnotation(
                type = "polygon",
                x = minX,
                y = minY,
                x2 = maxX,
                y2 = maxY,
                points = cleaned.map { Point2D(it.x, it.y) }.toMutableList(),
                color = ref.color,
                filled = fillShape,
                lineWidth = ref.lineWidth,
                userId = ref.userId,
            )
        )
        // The polygon was appended last, so lastIndex refers to it.
        selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
        selectionManipMode = SelectionManipMode.MOVE
        lastLineEnd = null
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }
}
