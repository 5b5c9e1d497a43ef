/*
 * Splits drawn annotation shapes apart where the user taps, working on the active page's shape
 * list and copying the result into a per-page map. breakShapeAtPoint tries three cases in a fixed
 * order and stops at the first one that hits. First it pulls apart line endpoints that meet at a
 * shared joint. Next it opens a rect, polygon or triangle at a tapped corner. Last it cuts a gap
 * into the nearest edge of any shape. Each successful case takes an undo snapshot before the list
 * changes, clears the selection and alignment guide, records a point in lastLineEnd, stores a
 * deepCopy of the page and increments redrawTrigger.
 */
package com.norvaza.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.ShapeAnnotation
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Holds a Compose snapshot map from page index to that page's annotations, so composition reads of
 * an entry are observed, along with the tap-driven break operation that rewrites it.
 */
class EditorSessionState {
    // ── Per-page annotations ─────────────────────────────────────────────────
    // pageIndex → PageAnnotations
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()

    /**
     * Breaks the shape under [tapPt]: pulls apart a joint shared by several lines, splits a
     * polygon into lines at a tapped corner, or cuts a gap into the tapped edge.
     * Returns false when nothing was hit.
     */
    fun breakShapeAtPoint(tapPt: Offset): Boolean {
        // Tolerances shrink as zoom grows and are clamped. At zoomScale 1 this is 30, at 2 it is
        // 15 raised to 18, and at 0.1 the scale is floored to 0.25, giving 120, which is capped to
        // 60.
        val hitTol = (30f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 60f)
        val jointHitTol = (26f / zoomScale.coerceAtLeast(0.25f)).coerceIn(16f, 48f)
        // Records which shape an endpoint came from and whether it is the (x, y) start or the (x2,
        // y2) end, so the right pair can be moved later.
        data class SegEndpointRef(val shapeIdx: Int, val isP1: Boolean, val pt: Offset)
        // Endpoints no more than 6 apart count as one joint.
        val jointSnapDistPx = 6.0

        // ── 1. JOINT DISSOLVE ── expanded tolerance ----------------------------
        val allLineEndpoints = mutableListOf<SegEndpointRef>()
        for ((idx, sh) in activePageAnnotations.shapes.withIndex()) {
        if (sh.type !in listOf("line", "arrow", "ruler")) continue
        // Only two-point shapes with a null or empty points list join the joint search.
        if (!sh.points.isNullOrEmpty()) continue
        allLineEndpoints.add(SegEndpointRef(idx, true, Offset(sh.x, sh.y)))
        allLineEndpoints.add(SegEndpointRef(idx, false, Offset(sh.x2, sh.y2)))
        }
        var bestJointPt: Offset? = null
        var bestJointDist = Float.MAX_VALUE
        var bestJointCluster: List<SegEndpointRef> = emptyList()
        // Keeps the endpoint nearest the tap, within jointHitTol, that forms a real joint. Because
        // later candidates must be strictly nearer, the first of several equally near endpoints
        // wins.
        for (ep in allLineEndpoints) {
            val dTap = hypot((ep.pt.x - tapPt.x).toDouble(), (ep.pt.y - tapPt.y).toDouble()).toFloat()
            if (dTap > jointHitTol || dTap >= bestJointDist) continue
            // The cluster always includes ep itself, since its distance to itself is zero.
            val cluster = allLineEndpoints.filter { other ->
                hypot((other.pt.x - ep.pt.x).toDouble(), (other.pt.y - ep.pt.y).toDouble()) <= jointSnapDistPx
            }
            // Both ends of a single very short segment can fall within 6 of each other, so a joint
            // needs endpoints from at least two different shapes.
            if (cluster.map { it.shapeIdx }.toSet().size < 2) continue
            bestJointDist = dTap; bestJointPt = ep.pt; bestJointCluster = cluster
        }
        if (bestJointPt != null && bestJointCluster.isNotEmpty()) {
            // The snapshot must come first because the loop below edits the shapes in place.
            pushUndoSnapshot()
            val desiredPull = (16f / zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 28f)
            var snapHint: Offset? = null
            for (ref in bestJointCluster) {
                val sh = activePageAnnotations.shapes.getOrNull(ref.shapeIdx) ?: continue
                val segLen = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                // Segments shorter than 4 are left alone, which also keeps segLen away from zero
                // in the divisions below.
                if (segLen < 4f) continue
                // The pull is capped at 32% of the segment so the moved end stays on its own line.
                // At zoom 1 the pull is 16, but on a 30-long segment it becomes 9.6.
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                val ux = (sh.x2 - sh.x) / segLen; val uy = (sh.y2 - sh.y) / segLen
                // Moving the start toward the end, or the end back toward the start, shortens the
                // line along its own direction, so the joined ends separate.
                if (ref.isP1) {
                    sh.x += ux * pull; sh.y += uy * pull
                    if (snapHint == null) snapHint = Offset(sh.x, sh.y)
                } else {
                    sh.x2 -= ux * pull; sh.y2 -= uy * pull
                    if (snapHint == null) snapHint = Offset(sh.x2, sh.y2)
                }
            }
            selectedElement = null; smartAlignmentGuide = null
            if (snapHint != null) lastLineEnd = snapHint
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return true
        }

        // ── 2. POLYGON VERTEX BREAK ---------------------------------------------
        var bestCornerShapeIdx = -1
        var bestCornerVertexIdx = -1
        var bestCornerEdges: List<Pair<Offset, Offset>> = emptyList()
        var bestCornerDist = Float.MAX_VALUE
        // Scanning from the last index means that, on equal distance, the shape with the higher
        // index wins.
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
            if (sh.type !in listOf("rect", "polygon", "triangle")) continue
            val edges = extractShapeEdges(sh)
            if (edges.size < 3) continue
            for (vIdx in edges.indices) {
                // Vertex vIdx is taken as the start of edge vIdx, so edge vIdx leaves the corner
                // and edge prevEdgeIdx arrives at it.
                val vPt = edges[vIdx].first
                val d = hypot((vPt.x - tapPt.x).toDouble(), (vPt.y - tapPt.y).toDouble()).toFloat()
                if (d <= jointHitTol && d < bestCornerDist) {
                    bestCornerDist = d; bestCornerShapeIdx = sIdx; bestCornerVertexIdx = vIdx; bestCornerEdges = edges
                }
            }
        }
        if (bestCornerShapeIdx >= 0) {
            val origShape = activePageAnnotations.shapes[bestCornerShapeIdx]
            val strokeW = if (origShape.lineWidth > 0f) origShape.lineWidth else 3f
            val desiredPull = (16f / zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 28f)
            // Wraps around to the edge before the corner. For vertex 0 of a 4-edge shape this
            // gives (0 - 1 + 4) % 4 = 3.
            val prevEdgeIdx = (bestCornerVertexIdx - 1 + bestCornerEdges.size) % bestCornerEdges.size
            val newSegs = mutableListOf<ShapeAnnotation>()
            var snapHint: Offset? = null
            for ((eIdx, edge) in bestCornerEdges.withIndex()) {
                var ea = edge.first; var eb = edge.second
                val segLen = hypot((eb.x - ea.x).toDouble(), (eb.y - ea.y).toDouble()).toFloat()
                // Edges shorter than 2 are dropped, so the result can have fewer lines than the
                // shape had edges.
                if (segLen < 2f) continue
                val ux = (eb.x - ea.x) / segLen; val uy = (eb.y - ea.y) / segLen
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                // Only the two edges touching the corner are shortened. Every other edge is copied
                // unchanged as a plain line.
                if (eIdx == bestCornerVertexIdx) { ea = Offset(ea.x + ux * pull, ea.y + uy * pull); snapHint = ea }
                else if (eIdx == prevEdgeIdx) { eb = Offset(eb.x - ux * pull, eb.y - uy * pull) }
                newSegs.add(ShapeAnnotation(type = "line", x = ea.x, y = ea.y, x2 = eb.x, y2 = eb.y,
                    color = origShape.color, userId = origShape.userId, lineWidth = strokeW))
            }
            // The snapshot is taken after the new lines are built but before the list is changed.
            pushUndoSnapshot()
            activePageAnnotations.shapes.removeAt(bestCornerShapeIdx)
            // The replacement lines are appended at the end rather than put at the old index, so
            // the shape order on the page changes.
            activePageAnnotations.shapes.addAll(newSegs)
            selectedElement = null; smartAlignmentGuide = null
            if (snapHint != null) lastLineEnd = snapHint
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return true
        }

        // ── 3. SHAPE EDGE BREAK ── with large visible gap ----------------------
        var bestShapeIdx = -1; var bestEdgeIdx = -1; var bestEdges: List<Pair<Offset, Offset>> = emptyList()
        var bestDist = Float.MAX_VALUE; var bestT = 0.5f
        // Unlike the corner case, this scan accepts any shape type for which edges are returned,
        // lines and arrows included.
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
            val edges = extractShapeEdges(sh)
            if (edges.isEmpty()) continue
            for ((eIdx, edge) in edges.withIndex()) {
                val (a, b) = edge
                val dx = b.x - a.x; val dy = b.y - a.y
                val lenSq = dx * dx + dy * dy; if (lenSq < 1f) continue
                // t is the projection of the tap onto the edge as a fraction of the edge, clamped
                // next so taps past an end measure to that endpoint.
                val t = ((tapPt.x - a.x) * dx + (tapPt.y - a.y) * dy) / lenSq
                val tc = t.coerceIn(0f, 1f)
                val projX = a.x + tc * dx; val projY = a.y + tc * dy
                val d = hypot((tapPt.x - projX).toDouble(), (tapPt.y - projY).toDouble()).toFloat()
                if (d <= hitTol && d < bestDist) {
                    bestDist = d; bestShapeIdx = sIdx; bestEdgeIdx = eIdx; bestEdges = edges; bestT = tc
                }
            }
        }
        if (bestShapeIdx < 0) return false
        val origShape = activePageAnnotations.shapes[bestShapeIdx]
        val edge = bestEdges[bestEdgeIdx]
        val a = edge.first; val b = edge.second
        val edgeLen = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
        if (edgeLen < 1f) return false
        val desiredGap = (28f / zoomScale.coerceAtLeast(0.25f)).coerceIn(16f, 48f)
        // At zoom 1 the desired gap is 28. A 100-long edge keeps 28, since 45% of it is 45. An
        // edge under 14 long is gapped over its whole length.
        val actualGap = if (edgeLen < 14f) edgeLen else desiredGap.coerceAtMost(edgeLen * 0.45f)
        val halfGap = actualGap / 2f
        val ux = (b.x - a.x) / edgeLen; val uy = (b.y - a.y) / edgeLen
        val distFromA = bestT * edgeLen
        // Example: for a 100-long edge tapped at t = 0.5 with a 28 gap, the first piece ends at 36
        // and the second starts at 64. The clamps keep both cut points on the edge.
        val end1Dist = (distFromA - halfGap).coerceAtLeast(0f)
        val start2Dist = (distFromA + halfGap).coerceAtMost(edgeLen)
        val end1 = Offset(a.x + ux * end1Dist, a.y + uy * end1Dist)
        val start2 = Offset(a.x + ux * start2Dist, a.y + uy * start2Dist)
        val newSegments = mutableListOf<ShapeAnnotation>()
        val strokeW = if (origShape.lineWidth > 0f) origShape.lineWidth else 3f
        for (i in bestEdges.indices) {
            // Every edge except the tapped one is kept as a plain line, whatever the original type
            // was.
            if (i == bestEdgeIdx) continue
            val (ea, eb) = bestEdges[i]
            newSegments.add(ShapeAnnotation(type = "line", x = ea.x, y = ea.y, x2 = eb.x, y2 = eb.y,
                color = origShape.color, userId = origShape.userId, lineWidth = strokeW))
        }
        var gapSnapPt: Offset? = null
        // Pieces of 4 or less are dropped. A 10-long edge tapped at its middle loses both pieces
        // and disappears entirely.
        if (end1Dist > 4f) {
            val g1 = end1
            newSegments.add(ShapeAnnotation(type = if (origShape.type == "ruler") "ruler" else "line",
                x = a.x, y = a.y, x2 = g1.x, y2 = g1.y, color = origShape.color,
                userId = origShape.userId, lineWidth = strokeW))
            gapSnapPt = g1
        }
        if (edgeLen - start2Dist > 4f) {
            val g2 = start2
            // The arrow head sits at the far end, so only this piece keeps the arrow type
            val segType2 = when (origShape.type) {
                "arrow" -> "arrow"
                "ruler" -> "ruler"
                else -> "line"
            }
            newSegments.add(ShapeAnnotation(type = segType2,
                x = g2.x, y = g2.y, x2 = b.x, y2 = b.y, color = origShape.color,
                userId = origShape.userId, lineWidth = strokeW))
            // The lastLineEnd hint prefers the end of the first piece and falls back to the start
            // of the second.
            if (gapSnapPt == null) gapSnapPt = g2
        }
        pushUndoSnapshot()
        activePageAnnotations.shapes.removeAt(bestShapeIdx)
        activePageAnnotations.shapes.addAll(newSegments)
        selectedElement = null; smartAlignmentGuide = null
        if (gapSnapPt != null) lastLineEnd = gapSnapPt
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    /**
     * Standard 2D rotation of pt about (cx, cy) by deg degrees. With y pointing down, 90 degrees
     * turns (cx + 1, cy) into about (cx, cy + 1). A zero angle returns pt unchanged without any
     * trigonometry.
     */
    private fun rotateAround(pt: Offset, cx: Float, cy: Float, deg: Float): Offset {
        if (deg == 0f) return pt
        val rad = (deg * PI / 180.0).toFloat()
        val dx = pt.x - cx; val dy = pt.y - cy
        return Offset(cx + cos(rad) * dx - sin(rad) * dy, cy + sin(rad) * dx + cos(rad) * dy)
    }

}
