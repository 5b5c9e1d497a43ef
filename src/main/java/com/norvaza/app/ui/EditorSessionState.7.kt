/*
 * Moves, scales and rotates the selected annotations of the active page as one group. Each group
 * method rebuilds an element's geometry from its at-gesture-start copy in a
 * GroupTransformSnapshot, never from the current values, so it can be called again and again
 * during one gesture with the running total without drift building up. Live elements are looked up
 * by the stored index through getActivePageAnnotations(), and indices that no longer exist are
 * skipped silently. Scale and rotate pivot on the center of the snapshot's initBounds.
 * shiftElementBy works the other way: it adds a small delta to the current position.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal class EditorSessionState {

    // ── Helpers for multi-element transforms ──────────────────────────────────

    /**
     * Applies an absolute drag-delta to all selected components relative to
     * their initial (at-drag-start) positions. Works for both single and
     * multi-element selections.
     */
    fun applyGroupMove(snap: GroupTransformSnapshot, totalDx: Float, totalDy: Float) {
        // Pins and photos only have an anchor point, so moving them means offsetting that point
        // from its snapshot value; for example, an initial x of 50 with totalDx 12 gives 62
        // however many times this runs.
        snap.pins.forEach { (idx, initPin) ->
            val p = getActivePageAnnotations().pins.getOrNull(idx) ?: return@forEach
            p.x = initPin.x + totalDx; p.y = initPin.y + totalDy
        }
        snap.photos.forEach { (idx, initPh) ->
            val ph = getActivePageAnnotations().photos.getOrNull(idx) ?: return@forEach
            ph.x = initPh.x + totalDx; ph.y = initPh.y + totalDy
        }
        // The pair's second value, the initial center, is not needed for a pure translation.
        snap.texts.forEach { (idx, pair) ->
            val (initT, _) = pair
            val t = getActivePageAnnotations().texts.getOrNull(idx) ?: return@forEach
            t.x = initT.x + totalDx; t.y = initT.y + totalDy
        }
        snap.shapes.forEach { (idx, initSh) ->
            val sh = getActivePageAnnotations().shapes.getOrNull(idx) ?: return@forEach
            sh.x = initSh.x + totalDx; sh.y = initSh.y + totalDy
            sh.x2 = initSh.x2 + totalDx; sh.y2 = initSh.y2 + totalDy
            // Point lists move only when both the snapshot and the live shape have one of the same
            // length; otherwise only the four box coordinates move.
            val initPts = initSh.points
            val curPts = sh.points
            if (initPts != null && curPts != null && initPts.size == curPts.size) {
                for (i in initPts.indices) {
                    curPts[i].x = initPts[i].x + totalDx
                    curPts[i].y = initPts[i].y + totalDy
                }
            }
        }
    }

    /**
     * Scales all selected components relative to their centroid (bounding-box
     * center) by [scaleFactor]. Shapes scale their point arrays; text is
     * position-scaled + font-size-adjusted; pins/photos scale their `.scale`
     * property. The centroid remains fixed during a multi-element scale.
     */
    fun applyGroupScale(snap: GroupTransformSnapshot, scaleFactor: Float) {
        // A raw factor outside 0.2 to 6 is pinned to the nearest bound, so a factor of 10 acts as
        // 6.
        val s = scaleFactor.coerceIn(0.2f, 6.0f)
        val cx = snap.initBounds.centerX()
        val cy = snap.initBounds.centerY()

        snap.pins.forEach { (idx, initPin) ->
            val p = getActivePageAnnotations().pins.getOrNull(idx) ?: return@forEach
            // Each position keeps its offset from the group center, multiplied by s; with cx =
            // 100, an initial x of 120 and s = 2, the new x is 140.
            p.x = (initPin.x - cx) * s + cx
            p.y = (initPin.y - cy) * s + cy
            // The element's own scale is clamped separately from its position, so at s = 6 an
            // initial scale of 1 stops at 3.8 while its distance from the center still grows
            // sixfold.
            p.scale = (initPin.scale * s).coerceIn(0.5f, 3.8f)
        }
        snap.photos.forEach { (idx, initPh) ->
            val ph = getActivePageAnnotations().photos.getOrNull(idx) ?: return@forEach
            ph.x = (initPh.x - cx) * s + cx
            ph.y = (initPh.y - cy) * s + cy
            ph.scale = (initPh.scale * s).coerceIn(0.5f, 3.8f)
        }
        snap.texts.forEach { (idx, pair) ->
            val (initT, initCenter) = pair
            val t = getActivePageAnnotations().texts.getOrNull(idx) ?: return@forEach
            val targetCx = (initCenter.x - cx) * s + cx
            val targetCy = (initCenter.y - cy) * s + cy
            // The font size is an integer, so the product is rounded; for example, 12 × 1.5 gives
            // 18, and the result always stays within 8 to 110.
            t.fontSize = (initT.fontSize * s).roundToInt().coerceIn(8, 110)
            // The text is reset to its original anchor before measuring, so the bounds reflect the
            // new font size. It is then shifted so its center lands on the scaled target center. A
            // PDF replacement uses its x/y anchor itself as its center.
            t.x = initT.x; t.y = initT.y
            val newB = BlueprintPdfEngine.computeTextWorldBounds(t)
            val curCx = if (t.isPdfReplacement) t.x else newB.centerX()
            val curCy = if (t.isPdfReplacement) t.y else newB.centerY()
            t.x += targetCx - curCx; t.y += targetCy - curCy
        }
        snap.shapes.forEach { (idx, initSh) ->
            val sh = getActivePageAnnotations().shapes.getOrNull(idx) ?: return@forEach
            val initPts = initSh.points
            val curPts = sh.points
            if (initPts != null && curPts != null && initPts.size == curPts.size && initPts.isNotEmpty()) {
                for (i in initPts.indices) {
                    curPts[i].x = (initPts[i].x - cx) * s + cx
                    curPts[i].y = (initPts[i].y - cy) * s + cy
                }
                // After scaling the points, the box coordinates are recomputed as their min/max so
                // they enclose the new outline.
                sh.x = curPts.minOf { it.x }; sh.y = curPts.minOf { it.y }
                sh.x2 = curPts.maxOf { it.x }; sh.y2 = curPts.maxOf { it.y }
            } else {
                // Shapes without usable points scale both corners about the group center.
                sh.x = (initSh.x - cx) * s + cx; sh.y = (initSh.y - cy) * s + cy
                sh.x2 = (initSh.x2 - cx) * s + cx; sh.y2 = (initSh.y2 - cy) * s + cy
            }
        }
    }

    /**
     * Rotates all selected components around the shared group centroid by
     * [deltaDeg] degrees. Pins, photos, texts and box shapes also get that
     * delta added to their own `.rotation`; point-based shapes bake their
     * rotation into the points and reset it to 0.
     */
    fun applyGroupRotate(snap: GroupTransformSnapshot, deltaDeg: Float) {
        val cx = snap.initBounds.centerX()
        val cy = snap.initBounds.centerY()
        // Degrees are converted to radians for cos/sin; each point's offset from the center is
        // then rotated by the standard 2D matrix, so with the center at (0,0) and 90°, the point
        // (10,0) maps to (0,10).
        val rad = (deltaDeg * PI / 180.0).toFloat()
        val cosA = cos(rad); val sinA = sin(rad)

        fun rotatePoint(px: Float, py: Float): Offset {
            val dx = px - cx; val dy = py - cy
            return Offset(cx + dx * cosA - dy * sinA, cy + dx * sinA + dy * cosA)
        }

        snap.pins.forEach { (idx, initPin) ->
            val p = getActivePageAnnotations().pins.getOrNull(idx) ?: return@forEach
            val np = rotatePoint(initPin.x, initPin.y)
            p.x = np.x; p.y = np.y
            // Double modulo keeps the result in [0, 360) even for negative sums: -30 becomes 330,
            // and 370 becomes 10.
            p.rotation = ((initPin.rotation + deltaDeg) % 360f + 360f) % 360f
        }
        snap.photos.forEach { (idx, initPh) ->
            val ph = getActivePageAnnotations().photos.getOrNull(idx) ?: return@forEach
            val np = rotatePoint(initPh.x, initPh.y)
            ph.x = np.x; ph.y = np.y
            ph.rotation = ((initPh.rotation + deltaDeg) % 360f + 360f) % 360f
        }
        snap.texts.forEach { (idx, pair) ->
            val (initT, initCenter) = pair
            val t = getActivePageAnnotations().texts.getOrNull(idx) ?: return@forEach
            val newCenter = rotatePoint(initCenter.x, initCenter.y)
            t.x = initT.x + (newCenter.x - initCenter.x)
            t.y = initT.y + (newCenter.y - initCenter.y)
            // Text rotation is stored as an integer, so the delta is rounded before the same
            // wrap-around normalization.
            t.rotation = ((initT.rotation + deltaDeg.roundToInt()) % 360 + 360) % 360
        }
        snap.shapes.forEach { (idx, initSh) ->
            val sh = getActivePageAnnotations().shapes.getOrNull(idx) ?: return@forEach
            val initPts = initSh.points
            val curPts = sh.points
            if (initPts != null && curPts != null && initPts.size == curPts.size && initPts.isNotEmpty()) {
                // The shape's existing rotation is first baked into its points, around their own
                // bounding-box center, and the group rotation is then applied. Setting rotation to
                // 0 afterwards stops the old angle from being applied a second time when drawn.
                val sMinX = initPts.minOf { it.x }; val sMaxX = initPts.maxOf { it.x }
                val sMinY = initPts.minOf { it.y }; val sMaxY = initPts.maxOf { it.y }
                val scx = (sMinX + sMaxX) / 2f; val scy = (sMinY + sMaxY) / 2f
                val selfRad = (initSh.rotation * PI / 180.0).toFloat()
                val cS = cos(selfRad); val sS = sin(selfRad)
                for (i in initPts.indices) {
                    val bx = if (initSh.rotation != 0f) scx + (initPts[i].x - scx) * cS - (initPts[i].y - scy) * sS else initPts[i].x
                    val by = if (initSh.rotation != 0f) scy + (initPts[i].x - scx) * sS + (initPts[i].y - scy) * cS else initPts[i].y
                    val np = rotatePoint(bx, by)
                    curPts[i].x = np.x; curPts[i].y = np.y
                }
                sh.rotation = 0f
                sh.x = curPts.minOf { it.x }; sh.y = curPts.minOf { it.y }
                sh.x2 = curPts.maxOf { it.x }; sh.y2 = curPts.maxOf { it.y }
            } else if (listOf("line", "arrow", "ruler").contains(initSh.type)) {
                val np1 = rotatePoint(initSh.x, initSh.y); val np2 = rotatePoint(initSh.x2, initSh.y2)
                sh.x = np1.x; sh.y = np1.y; sh.x2 = np2.x; sh.y2 = np2.y
            } else if (initSh.type == "circle") {
                val np = rotatePoint(initSh.x, initSh.y)
                val dcx = np.x - initSh.x; val dcy = np.y - initSh.y
                sh.x = np.x; sh.y = np.y
                sh.x2 = initSh.x2 + dcx; sh.y2 = initSh.y2 + dcy
            } else {
                // Other box shapes keep their size and move by their center's displacement; the
                // turn itself goes into the rotation field.
                val scx = (initSh.x + initSh.x2) / 2f; val scy = (initSh.y + initSh.y2) / 2f
                val newCenter = rotatePoint(scx, scy)
                val dcx = newCenter.x - scx; val dcy = newCenter.y - scy
                sh.x = initSh.x + dcx; sh.y = initSh.y + dcy
                sh.x2 = initSh.x2 + dcx; sh.y2 = initSh.y2 + dcy
                sh.rotation = ((initSh.rotation + deltaDeg) % 360f + 360f) % 360f
            }
        }
    }

    /** Shifts a single selected element by [dx],[dy]. */
    fun shiftElementBy(sel: SelectedElementRef, dx: Float, dy: Float) {
        // Unlike the group methods, this adds to the current values, so each call must pass only
        // the new increment; an unrecognised type or a stale index changes nothing.
        when (sel.type) {
            "pin"   -> getActivePageAnnotations().pins.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "text"  -> getActivePageAnnotations().texts.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "photo" -> getActivePageAnnotations().photos.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "shape" -> getActivePageAnnotations().shapes.getOrNull(sel.index)?.let { sh ->
                if (!sh.points.isNullOrEmpty()) sh.points?.forEach { pt -> pt.x += dx; pt.y += dy }
                // Shapes with points move both the points and the box coordinates so the two stay
                // aligned.
                sh.x += dx; sh.y += dy; sh.x2 += dx; sh.y2 += dy
            }
        }
    }
}
