/*
 * Computes padded hit bounds and geometry records for annotations on the active page, finds other
 * elements of the same kind, and snaps rotation angles toward multiples of 45°. Each element is
 * addressed by a SelectedElementRef: a type string plus an index into the matching
 * activePageAnnotations list. An index out of range gives null or an empty result rather than
 * throwing. getElementGeometry handles shapes through getShapeGeometry and the other kinds through
 * BlueprintPdfEngine bounds, and getAllSameTypeGeometries matches elements by the kindKey those
 * records carry.
 */
package com.norvaza.app.ui

import android.graphics.RectF
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class EditorSessionState {

    /**
     * Returns padded world bounds for the selected element, or null for an unknown type or a
     * missing index. Shapes are boxed here, while pins, texts and photos use the engine's own
     * bound helpers.
     */
    fun getElementBounds(sel: SelectedElementRef): RectF? {
        return when (sel.type) {
            "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { BlueprintPdfEngine.computePinWorldBounds(it) }
            "text" -> activePageAnnotations.texts.getOrNull(sel.index)?.let { BlueprintPdfEngine.computeTextWorldBounds(it) }
            "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { BlueprintPdfEngine.computePhotoWorldBounds(it) }
            "shape" -> {
                activePageAnnotations.shapes.getOrNull(sel.index)?.let { sh ->
                    var b: RectF? = null
                    if (sh.type == "circle") {
                        // The circle's radius is the distance from centre (x,y) to edge point
                        // (x2,y2), floored at 12. For example, centre (100,100) and edge (103,104)
                        // give a distance of 5, so r becomes 12 and the box runs from 80 to 120.
                        val r = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(12f)
                        b = RectF(sh.x - r - 8f, sh.y - r - 8f, sh.x + r + 8f, sh.y + r + 8f)
                    } else {
                        // Pen and polygon shapes, and lines that carry a points list, are boxed by
                        // their points. Other shapes are boxed by the two corners (x,y) and
                        // (x2,y2).
                        val isPoly = listOf("pen", "polygon").contains(sh.type) || (sh.type == "line" && !sh.points.isNullOrEmpty())
                        // If points is null, every extent falls back to x or y, so the box shrinks
                        // to the anchor plus the 10-unit margin.
                        val minX = if (isPoly) sh.points?.minOfOrNull { it.x } ?: sh.x else min(sh.x, sh.x2)
                        val maxX = if (isPoly) sh.points?.maxOfOrNull { it.x } ?: sh.x else max(sh.x, sh.x2)
                        val minY = if (isPoly) sh.points?.minOfOrNull { it.y } ?: sh.y else min(sh.y, sh.y2)
                        val maxY = if (isPoly) sh.points?.maxOfOrNull { it.y } ?: sh.y else max(sh.y, sh.y2)
                        b = RectF(minX - 10f, minY - 10f, maxX + 10f, maxY + 10f)
                    }
                    // This return leaves getElementBounds itself, not just the let block.
                    return b
                }
            }
            else -> null
        }
    }

    /**
     * Wraps any angle into the range [0, 360). When snapping is on, it pulls values within 3° of a
     * multiple of 45° onto that multiple. For example, -90 becomes 270, 47 becomes 45, 358 becomes
     * 0, and 50 stays 50.
     */
    fun applySoftAngleSnap(rawDeg: Float): Float {
        // Normalize to 0-359.99
        var ang = (rawDeg % 360f + 360f) % 360f
        // With snapping off, the angle is still returned normalized.
        if (!angleSnapEnabled) return ang
        // 360 is listed so that angles just under a full turn, such as 357.5, snap to 0.
        val cardinals = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        for (cardinal in cardinals) {
            val diff = Math.abs(ang - cardinal)
            if (diff <= 3.0f) {
                // snap near cardinal angles (tolerance window ±3°)
                return if (cardinal == 360f) 0f else cardinal
            }
        }
        return ang
    }

    /**
     * Builds the geometry record for one shape at the given index. The kindKey "shape:<type>" is
     * what same-kind matching compares.
     */
    fun getShapeGeometry(sh: ShapeAnnotation, index: Int): ElementGeometry {
        val kindKey = "shape:${sh.type}"
        if (sh.type == "circle") {
            // The floor here is 10, while getElementBounds uses 12. Width and height are the
            // diameter.
            val r = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(10f)
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, sh.x, sh.y,
                sh.x - r, sh.y - r, sh.x + r, sh.y + r, r * 2f, r * 2f
            )
        } else if (listOf("pen", "polygon").contains(sh.type) || (sh.type == "line" && !sh.points.isNullOrEmpty())) {
            // Missing or empty points make the centre and extents collapse to the anchor (x,y).
            val pts = sh.points ?: emptyList()
            val minX = pts.minOfOrNull { it.x } ?: sh.x
            val maxX = pts.maxOfOrNull { it.x } ?: sh.x
            val minY = pts.minOfOrNull { it.y } ?: sh.y
            val maxY = pts.maxOfOrNull { it.y } ?: sh.y
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            // Only the reported width and height are floored at 16; the min and max edges stay
            // raw. For example, a flat stroke at y=5 keeps minY = maxY = 5 but reports a height of
            // 16.
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, cx, cy, minX, minY, maxX, maxY,
                (maxX - minX).coerceAtLeast(16f), (maxY - minY).coerceAtLeast(16f)
            )
        } else {
            val minX = min(sh.x, sh.x2)
            val maxX = max(sh.x, sh.x2)
            val minY = min(sh.y, sh.y2)
            val maxY = max(sh.y, sh.y2)
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, cx, cy, minX, minY, maxX, maxY,
                (maxX - minX).coerceAtLeast(16f), (maxY - minY).coerceAtLeast(16f)
            )
        }
    }

    /**
     * Gives one geometry record per element kind, each with its own minimum size. Pins and photos
     * are centred on their x,y anchor, while text is centred on the middle of its computed bounds.
     */
    fun getElementGeometry(sel: SelectedElementRef): ElementGeometry? {
        return when (sel.type) {
            "shape" -> {
                val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return null
                getShapeGeometry(sh, sel.index)
            }
            "pin" -> {
                val pin = activePageAnnotations.pins.getOrNull(sel.index) ?: return null
                val b = BlueprintPdfEngine.computePinWorldBounds(pin)
                ElementGeometry(
                    sel, "pin:${pin.baseType}", pin.x, pin.y, b.left, b.top, b.right, b.bottom,
                    b.width().coerceAtLeast(32f), b.height().coerceAtLeast(32f)
                )
            }
            "text" -> {
                val t = activePageAnnotations.texts.getOrNull(sel.index) ?: return null
                val b = BlueprintPdfEngine.computeTextWorldBounds(t)
                ElementGeometry(
                    sel, "text", b.centerX(), b.centerY(), b.left, b.top, b.right, b.bottom,
                    b.width().coerceAtLeast(24f), b.height().coerceAtLeast(18f)
                )
            }
            "photo" -> {
                val ph = activePageAnnotations.photos.getOrNull(sel.index) ?: return null
                val b = BlueprintPdfEngine.computePhotoWorldBounds(ph)
                ElementGeometry(
                    sel, "photo", ph.x, ph.y, b.left, b.top, b.right, b.bottom,
                    b.width().coerceAtLeast(36f), b.height().coerceAtLeast(36f)
                )
            }
            else -> null
        }
    }

    fun getAllSameTypeGeometries(excludeRef: SelectedElementRef?, kindKeyOverride: String? = null): List<ElementGeometry> {
        // The target kind comes from kindKeyOverride first, or else from the excluded element's
        // own geometry. If neither resolves, the result is an empty list.
        val targetKind = kindKeyOverride ?: excludeRef?.let { getElementGeometry(it) }?.kindKey ?: return emptyList()
        val list = mutableListOf<ElementGeometry>()

        when {
            targetKind.startsWith("shape:") -> {
                val type = targetKind.removePrefix("shape:")
                activePageAnnotations.shapes.forEachIndexed { index, sh ->
                    if (excludeRef != null && excludeRef.type == "shape" && excludeRef.index == index) return@forEachIndexed
                    if (sh.type == type) {
                        list.add(getShapeGeometry(sh, index))
                    }
                }
            }
            targetKind.startsWith("pin:") -> {
                val baseType = targetKind.removePrefix("pin:")
                activePageAnnotations.pins.forEachIndexed { index, p ->
                    if (excludeRef != null && excludeRef.type == "pin" && excludeRef.index == index) return@forEachIndexed
                    if (p.baseType == baseType) {
                        getElementGeometry(SelectedElementRef("pin", index))?.let { list.add(it) }
                    }
                }
                // fallback to all other pins if none of the same base type
                if (list.isEmpty()) {
                    activePageAnnotations.pins.forEachIndexed { index, _ ->
                        if (excludeRef != null && excludeRef.type == "pin" && excludeRef.index == index) return@forEachIndexed
                        getElementGeometry(SelectedElementRef("pin", index))?.let { list.add(it) }
                    }
                }
            }
            // Texts and photos have a single kind each, so every other element in that list is
            // included.
            targetKind == "text" -> {
                activePageAnnotations.texts.forEachIndexed { index, _ ->
                    if (excludeRef != null && excludeRef.type == "text" && excludeRef.index == index) return@forEachIndexed
                    getElementGeometry(SelectedElementRef("text", index))?.let { list.add(it) }
                }
            }
            targetKind == "photo" -> {
                activePageAnnotations.photos.forEachIndexed { index, _ ->
                    if (excludeRef != null && excludeRef.type == "photo" && excludeRef.index == index) return@forEachIndexed
                    getElementGeometry(SelectedElementRef("photo", index))?.let { list.add(it) }
                }
            }
        }
        return list
    }

}
