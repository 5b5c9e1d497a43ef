package com.norvaza.app.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinPhotoAttachment
import com.norvaza.app.model.ShapeAnnotation
import java.io.File

class EditorSessionState(
    private val baseUrl: String,
    /** One annotation set per page index; active page is [currentPage]. */
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations>,
) {

    /** All segments [(start, end)] in world space for a line, polygon, rect or triangle shape; empty for anything else. */
    private fun extractShapeEdges(sh: ShapeAnnotation): List<Pair<Offset, Offset>> {
        // line / arrow / ruler without extra points → single segment from (x, y) to (x2, y2)
        if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
            return listOf(Offset(sh.x, sh.y) to Offset(sh.x2, sh.y2))
        }

        // Polygon: pts list → edges between consecutive points
        if (sh.type == "polygon" && !sh.points.isNullOrEmpty() && sh.points.size >= 3) {
            val minX = sh.points.minOf { it.x }; val maxX = sh.points.maxOf { it.x }
            val minY = sh.points.minOf { it.y }; val maxY = sh.points.maxOf { it.y }
            val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
            val worldPts = sh.points.map { rotateAround(Offset(it.x, it.y), cx, cy, sh.rotation) }
            return worldPts.indices.map { i -> worldPts[i] to worldPts[(i + 1) % worldPts.size] }
        }

        // Rect: compute 4 corners rotated, return 4 edges
        if (sh.type == "rect") {
            val minX = minOf(sh.x, sh.x2); val maxX = maxOf(sh.x, sh.x2)
            val minY = minOf(sh.y, sh.y2); val maxY = maxOf(sh.y, sh.y2)
            val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
            val corners = listOf(Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY))
                .map { rotateAround(it, cx, cy, sh.rotation) }
            return corners.indices.map { i -> corners[i] to corners[(i + 1) % 4] }
        }

        // Triangle: compute 3 vertices based on effective orientation
        if (sh.type == "triangle") {
            var minX = minOf(sh.x, sh.x2); var maxX = maxOf(sh.x, sh.x2)
            var minY = minOf(sh.y, sh.y2); var maxY = maxOf(sh.y, sh.y2)
            var w = maxX - minX; var h = maxY - minY
            // A flat triangle gets its missing side derived from the other one
            if (h < 5f && w >= 5f) { h = w * 0.866f; val cy = (minOf(sh.y, sh.y2) - h / 2f); minY = cy; maxY = minY + h }
            if (w < 5f && h >= 5f) { w = h * 1.155f; val cx = minOf(sh.x, sh.x2) - w / 2f; minX = cx; maxX = minX + w }
            val cx = w / 2f + minX; val cy = h / 2f + minY
            val baseOrientation = sh.orientation.toIntOrNull() ?: 0
            val effectiveOrientation = ((baseOrientation - getRotationAngle() + 360) % 360)
            val rawVerts = when (effectiveOrientation) {
                90   -> listOf(Offset(maxX, cy),           Offset(minX, maxY), Offset(minX, minY))
                180  -> listOf(Offset(cx, maxY),            Offset(minX, minY), Offset(maxX, minY))
                270  -> listOf(Offset(minX, cy),            Offset(maxX, minY), Offset(maxX, maxY))
                else -> listOf(Offset(cx, minY),            Offset(maxX, maxY), Offset(minX, maxY)) // 0°
            }
            val verts = rawVerts.map { rotateAround(it, cx, cy, sh.rotation) }
            return verts.indices.map { i -> verts[i] to verts[(i + 1) % 3] }
        }

        return emptyList()
    }

    /**
     * Flip the direction of the currently selected shape element (swap start and end points).
     * Only works for line / arrow / ruler shapes.
     */
    fun flipSelectedLine() {
        val sel = getSelectedElement() ?: return
        if (sel.type != "shape") return
        val sh = getActivePageAnnotations().shapes.getOrNull(sel.index) ?: return
        if (sh.type !in setOf("line", "arrow", "ruler")) return
        if (!sh.points.isNullOrEmpty()) return // multi-point shapes are skipped
        pushUndoSnapshot()
        getActivePageAnnotations().shapes[sel.index] = sh.copy(x = sh.x2, y = sh.y2, x2 = sh.x, y2 = sh.y)
        allPagesAnnotations[getCurrentPage()] = getActivePageAnnotations().deepCopy()
        setRedrawTrigger(getRedrawTrigger() + 1)
    }

    fun resolveAttachmentModel(att: PinPhotoAttachment): Any {
        // Prefer local file on-device, but only if it exists.
        att.localPath?.takeIf { it.isNotBlank() && File(it).exists() }?.let { return File(it) }
        val rawUrl = att.url.trim()
        return when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.startsWith("content://") || rawUrl.startsWith("file://") -> Uri.parse(rawUrl)
            File(rawUrl).exists() -> File(rawUrl)
            baseUrl.isNotBlank() -> "$baseUrl/${rawUrl.trimStart()}"
            else -> rawUrl
        }
    }

    fun resolvePhotoModel(photoAnn: PhotoAnnotation?, overrideUri: Uri? = null): Any {
        if (overrideUri != null) return overrideUri
        if (photoAnn == null) return ""
        // Prefer local file on-device, but only if it exists.
        photoAnn.localPath?.takeIf { it.isNotBlank() && File(it).exists() }?.let { return File(it) }
        val rawUrl = photoAnn.url.trim()
        if (rawUrl.isBlank()) return ""
        return when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.startsWith("content://") || rawUrl.startsWith("file://") -> Uri.parse(rawUrl)
            File(rawUrl).exists() -> File(rawUrl)
            baseUrl.isNotBlank() -> "$baseUrl/${rawUrl.trimStart()}"
            else -> rawUrl
        }
    }

}
