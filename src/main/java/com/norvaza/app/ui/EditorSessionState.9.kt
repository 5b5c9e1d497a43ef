package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.Point2D
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class EditorSessionState {

    /**
     * Returns a reference to the topmost element under a tap point. It tests photos, then pins,
     * then texts, then shapes. Each list is scanned from its last index down, so later items win,
     * and the first hit returns at once. Null means nothing was hit.
     */
    fun findElementAtCoords(
        pt: Offset,
        includeClusterInterior: Boolean = false
    ): SelectedElementRef? {
        // Tolerance shrinks as zoom grows but stays in 18..44. Zoom 1 gives 24, zoom 2 gives 12
        // clamped to 18, and zoom 0.5 gives 48 clamped to 44. Zoom below 0.25 is treated as 0.25.
        val hitTol = (24f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 44f)
        // Check photos
        for (i in activePageAnnotations.photos.indices.reversed()) {
            val ph = activePageAnnotations.photos[i]
            val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
            // The element's own rotation less the view rotation is its net tilt. The tap is
            // rotated by the negative of that about the element's anchor, so it can be tested
            // against unrotated bounds.
            val effRot = ph.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val dx0 = pt.x - ph.x
            val dy0 = pt.y - ph.y
            // Standard 2D rotation of the offset by rad, added back onto the pivot. For example,
            // effRot 90 gives rad of minus pi/2, which turns offset (10, 0) into (0, -10).
            val lx = ph.x + cos(rad) * dx0 - sin(rad) * dy0
            val ly = ph.y + sin(rad) * dx0 + cos(rad) * dy0
            // Bounds grow by the tolerance on every side, so a tap just outside the box still
            // selects.
            if (lx >= r.left - hitTol && lx <= r.right + hitTol && ly >= r.top - hitTol && ly <= r.bottom + hitTol) return SelectedElementRef("photo", i)
        }
        // Check pins
        for (i in activePageAnnotations.pins.indices.reversed()) {
            val pin = activePageAnnotations.pins[i]
            val r = BlueprintPdfEngine.computePinWorldBounds(pin)
            val effRot = pin.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val dx0 = pt.x - pin.x
            val dy0 = pt.y - pin.y
            val lx = pin.x + cos(rad) * dx0 - sin(rad) * dy0
            val ly = pin.y + sin(rad) * dx0 + cos(rad) * dy0
            if (lx >= r.left - hitTol && lx <= r.right + hitTol && ly >= r.top - hitTol && ly <= r.bottom + hitTol) return SelectedElementRef("pin", i)
        }
        // Check texts
        for (i in activePageAnnotations.texts.indices.reversed()) {
            val t = activePageAnnotations.texts[i]
            val r = BlueprintPdfEngine.computeTextWorldBounds(t)
            // Replacement texts pivot on their stored position; other texts pivot on the center of
            // their bounds.
            val cx = if (t.isPdfReplacement) t.x else r.centerX()
            val cy = if (t.isPdfReplacement) t.y else r.centerY()
            val effRot = t.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val dx0 = pt.x - cx
            val dy0 = pt.y - cy
            val lx = cx + cos(rad) * dx0 - sin(rad) * dy0
            val ly = cy + sin(rad) * dx0 + cos(rad) * dy0
            if (lx >= r.left - hitTol && lx <= r.right + hitTol && ly >= r.top - hitTol && ly <= r.bottom + hitTol) return SelectedElementRef("text", i)
        }
        // Check shapes
        for (i in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[i]
            // A line carrying three or more points is treated as a polygon, not as a two-point
            // segment.
            val isPoly = (sh.type == "polygon") || (sh.type == "line" && !sh.points.isNullOrEmpty() && sh.points!!.size >= 3)
            if (isPoly) {
                val pts = sh.points ?: continue
                val minX = pts.minOfOrNull { it.x } ?: sh.x
                val maxX = pts.maxOfOrNull { it.x } ?: sh.x2
                val minY = pts.minOfOrNull { it.y } ?: sh.y
                val maxY = pts.maxOfOrNull { it.y } ?: sh.y2
                val cx = (minX + maxX) / 2f
                val cy = (minY + maxY) / 2f
                // Undoes the shape's own rotation about the center of its points' bounding box.
                val rad = (-sh.rotation * PI / 180.0).toFloat()
                val dx = pt.x - cx
                val dy = pt.y - cy
                val lx = cx + cos(rad) * dx - sin(rad) * dy
                val ly = cy + sin(rad) * dx + cos(rad) * dy
                // Check distance to any segment of the polygon
                var hitEdge = false
                for (pIdx in pts.indices) {
                    val p1 = pts[pIdx]
                    // The modulo wraps the last point back to the first, so the closing edge is
                    // tested too.
                    val p2 = pts[(pIdx + 1) % pts.size]
                    if (distToSegment(lx, ly, p1.x, p1.y, p2.x, p2.y) <= hitTol) { hitEdge = true; break }
                }
                // Also check the polygon interior
                if (hitEdge || isPointInPolygon(Offset(lx, ly), pts)) return SelectedElementRef("shape", i)
            } else if (listOf("line", "arrow", "ruler").contains(sh.type)) {
                // These shapes test the distance to the segment between the two endpoints, with no
                // rotation applied.
                if (distToSegment(pt.x, pt.y, sh.x, sh.y, sh.x2, sh.y2) <= hitTol) return SelectedElementRef("shape", i)
            } else if (sh.type == "pen") {
                val pts = sh.points ?: continue
                // Pen strokes are open: only consecutive pairs are tested, with no closing edge,
                // so a stroke of one point is never hit.
                for (pIdx in 0 until pts.size - 1) {
                    if (distToSegment(pt.x, pt.y, pts[pIdx].x, pts[pIdx].y, pts[pIdx+1].x, pts[pIdx+1].y) <= hitTol) return SelectedElementRef("shape", i)
                }
            } else if (sh.type == "circle") {
                // Radius is the distance from center (x, y) to (x2, y2), and the whole disk counts
                // as a hit. For example, center (0,0) and edge (30,40) give r 50, so a tap 60 away
                // hits with tolerance 24.
                val r = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                val d = hypot((pt.x - sh.x).toDouble(), (pt.y - sh.y).toDouble()).toFloat()
                if (d <= r + hitTol) return SelectedElementRef("shape", i)
            } else {
                // Any other type is a box spanned by its two corners, in either order, rotated
                // about its center.
                val minX = min(sh.x, sh.x2)
                val maxX = max(sh.x, sh.x2)
                val minY = min(sh.y, sh.y2)
                val maxY = max(sh.y, sh.y2)
                val cx = (minX + maxX) / 2f
                val cy = (minY + maxY) / 2f
                val rad = (-sh.rotation * PI / 180.0).toFloat()
                val dx0 = pt.x - cx
                val dy0 = pt.y - cy
                val lx = cx + cos(rad) * dx0 - sin(rad) * dy0
                val ly = cy + sin(rad) * dx0 + cos(rad) * dy0
                if (lx >= minX - hitTol && lx <= maxX + hitTol && ly >= minY - hitTol && ly <= maxY + hitTol) return SelectedElementRef("shape", i)
            }
        }
        // A tap inside a closed cluster of connected segments selects the smallest enclosing cluster.
        if (includeClusterInterior) {
            // Holds every index already placed in a cluster, so each cluster is built and tested
            // once.
            val visitedClusters = mutableSetOf<Int>()
            var bestCluster: Set<Int>? = null
            var bestArea = Float.MAX_VALUE
            for (i in activePageAnnotations.shapes.indices) {
                if (i in visitedClusters) continue
                val sh = activePageAnnotations.shapes[i]
                // Only plain two-point line, arrow and ruler shapes seed clusters.
                if (!listOf("line", "arrow", "ruler").contains(sh.type) || sh.points?.isNotEmpty() == true) continue

                val cluster = findConnectedLineCluster(i)
                visitedClusters.addAll(cluster)
                // Fewer than three segments cannot enclose an area, but their indices stay marked
                // as visited.
                if (cluster.size < 3) continue

                var minX = Float.MAX_VALUE
                var maxX = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                for (cIdx in cluster) {
                    val seg = activePageAnnotations.shapes.getOrNull(cIdx) ?: continue
                    minX = min(minX, min(seg.x, seg.x2))
                    maxX = max(maxX, max(seg.x, seg.x2))
                    minY = min(minY, min(seg.y, seg.y2))
                    maxY = max(maxY, max(seg.y, seg.y2))
                }

                // Clusters thinner than 12 units in either direction are ignored.
                if (maxX - minX < 12f || maxY - minY < 12f) continue
                if (pt.x !in minX..maxX || pt.y !in minY..maxY) continue
                if (!isPointInsideConnectedCluster(pt, cluster)) continue

                // Bounding box area ranks clusters, so the smallest enclosing one wins when
                // clusters nest.
                val area = (maxX - minX) * (maxY - minY)
                if (area < bestArea) {
                    bestArea = area
                    bestCluster = cluster
                }
            }

            if (bestCluster != null) {
                val currentSelection = selectedElement
                // If a member of the chosen cluster is already selected, it stays selected, so
                // tapping again inside does not move the selection.
                if (currentSelection?.type == "shape" && currentSelection.index in bestCluster) {
                    return currentSelection
                }

                // Otherwise the lowest index in the cluster stands for it.
                return SelectedElementRef("shape", bestCluster.min())
            }
        }
        return null
    }

    private fun computeConvexHull(pts: List<Offset>): List<Point2D> {
        // Two or fewer points are returned unchanged, only converted to Point2D.
        if (pts.size < 3) return pts.map { Point2D(it.x, it.y) }
        fun cross(o: Offset, a: Offset, b: Offset): Float =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        // Sorting by x then y lets the lower chain be built left to right and the upper chain
        // right to left.
        val sorted = pts.sortedWith(compareBy<Offset> { it.x }.thenBy { it.y })
        val lower = mutableListOf<Offset>()
        for (p in sorted) {
            // A nonpositive cross product means no strict turn in the kept direction, so the
            // middle point is popped; collinear points are therefore dropped.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0f)
                lower.removeAt(lower.lastIndex)
            lower.add(p)
        }
        val upper = mutableListOf<Offset>()
        for (p in sorted.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0f)
                upper.removeAt(upper.lastIndex)
            upper.add(p)
        }
        // Each chain ends on the point that starts the other, so dropping both last entries avoids
        // duplicates.
        lower.removeAt(lower.lastIndex); upper.removeAt(upper.lastIndex)
        return (lower + upper).map { Point2D(it.x, it.y) }
    }
}
