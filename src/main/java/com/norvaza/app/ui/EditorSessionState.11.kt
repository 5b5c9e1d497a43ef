/*
 * Holds the editing state for one PDF editor session and the operations on the current page's
 * annotations. These operations merge a closed loop of line shapes into a polygon, hit-test PDF
 * text items under a point, fill dialog fields from existing pins, texts, photos and shapes,
 * suggest the next pin name, and find clusters of touching line segments. Readers take data from
 * activePageAnnotations. The shape merge replaces that value and also stores a deep copy in
 * allPagesAnnotations under currentPage, so the live page and the per-page store stay in step.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal class EditorSessionState(private val pdfEngine: BlueprintPdfEngine) {
    /**
     * Per-page annotations keyed by page number; being a snapshot map, Compose readers recompose
     * when an entry is replaced.
     */
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()

    fun mergeClosedLineLoopIntoPolygon(
        loop: ClosedLineLoopMatch,
        colorHex: String,
        filled: Boolean,
        strokeWidth: Float,
        userId: Int?,
        extraShapeIndexToRemove: Int? = null
    ): Int {
        // Indices refer to the shape list before removal, and the set collapses an extra index
        // that is already in the loop, so filtering the original list by index removes each shape
        // once.
        val toRemove = (loop.shapeIndices + listOfNotNull(extraShapeIndexToRemove)).toSet()
        val remaining = activePageAnnotations.shapes
            .filterIndexed { index, _ -> !toRemove.contains(index) }
            .toMutableList()
        // The polygon's bounding box comes from its vertices; an empty vertex list yields a box of
        // all zeros.
        val pts = loop.vertices.map { Point2D(it.x, it.y) }.toMutableList()
        val minX = pts.minOfOrNull { it.x } ?: 0f
        val maxX = pts.maxOfOrNull { it.x } ?: 0f
        val minY = pts.minOfOrNull { it.y } ?: 0f
        val maxY = pts.maxOfOrNull { it.y } ?: 0f
        // The new polygon is appended last, so the returned lastIndex is its index. Shapes that
        // sat after removed ones now have lower indices than before.
        remaining.add(
            ShapeAnnotation(
                "polygon", minX, minY, maxX, maxY, pts, colorHex, filled,
                lineWidth = strokeWidth,
                userId = userId
            )
        )
        activePageAnnotations = activePageAnnotations.copy(shapes = remaining)
        // The stored page gets a deep copy so later edits to the live page do not alter it.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        return activePageAnnotations.shapes.lastIndex
    }

    fun findPdfTextItemAtCoords(pt: Offset): PdfTextItem? {
        var closest: PdfTextItem? = null
        var minDist = Float.MAX_VALUE
        // Scanning in reverse with a strict less-than makes the item later in the list win ties on
        // distance.
        for (item in currentPdfTextItems.asReversed()) {
            // Transform the point into the item's unrotated local frame
            val dx = pt.x - item.x
            val dy = pt.y - item.y
            // Rotating by minus the angle undoes the item's rotation. For angle π/2, dx 0 and dy
            // 10 the result is localX 10, localY 0.
            val localX = cos(-item.angleRad) * dx - sin(-item.angleRad) * dy
            val localY = sin(-item.angleRad) * dx + cos(-item.angleRad) * dy
            val pad = 28f
            // The text box runs from its origin rightward by width and upward (negative local y)
            // by fontHeight, padded 28 on every side. For width 100 and fontHeight 12, x must lie
            // in -28..128 and y in -40..28.
            if (localX in -pad..(item.width + pad) && localY in (-item.fontHeight - pad)..pad) {
                // Distance is measured to the box centre at (width/2, -fontHeight/2), so among
                // overlapping hits the item whose centre is nearest wins.
                val dist = hypot(localX - item.width / 2f, item.fontHeight / 2f + localY)
                if (dist < minDist) {
                    minDist = dist
                    closest = item
                }
            }
        }
        return closest
    }

    fun openPdfTextReplaceModal(item: PdfTextItem) {
        val bmp: Bitmap? = bgBitmap
        // Cell properties already cached on the item are reused. Otherwise they are detected from
        // the background bitmap and cached back on the item, and they stay null when there is no
        // bitmap.
        val props: CellProperties? = item.cellProps ?: bmp?.let { pdfEngine.detectCellProperties(it, item) }
        item.cellProps = props
        activeEditPdfTextItem = item
        replaceTextInput = item.str
        replaceFontSize = item.fontSize.coerceIn(6, 64)
        replaceFontWeight = item.fontWeight
        replaceTextColorHex = props?.textColor ?: "#0000cc"
        replaceBgColorHex = props?.bgColor?.takeIf { it != "transparent" } ?: "#ffffff"
        // A fresh PDF text defaults to a transparent background; only an existing replacement
        // annotation takes its transparency from the stored background colour.
        replaceBgTransparent = if (item.isExistingAnnotationIndex != null) props?.bgColor == "transparent" else true
        replaceHasBorder = props?.hasBorder ?: true
        replaceBorderColorHex = props?.borderColor ?: "#ff3b30"
        // Orientation is either the angle in degrees as text or the literal "column".
        replaceOrientation = if (item.layout != "column") item.angleDeg.toString() else "column"
    }

    fun computeSuggestedPinName(baseType: String): String {
        // "Standard Pin" is stored as "Pin", the inverse of the mapping in openEditPinForIndex.
        val base = if (baseType == "Standard Pin") "Pin" else baseType
        var activePrefix = "$base "
        var maxNum = 0
        val regex = Regex("^(.*?)(\\d+)$")
        // Reuse the naming prefix of the most recent matching pin that ends in a number
        for (p in activePageAnnotations.pins.asReversed()) {
            if (p.baseType != base && !p.type.startsWith(base)) continue
            val m = regex.find(p.type)
            if (m != null) {
                activePrefix = m.groupValues[1]
                break
            }
        }
        for (p in activePageAnnotations.pins) {
            if (p.type.startsWith(activePrefix, ignoreCase = true)) {
                val numPart = p.type.removePrefix(activePrefix).toIntOrNull()
                if (numPart != null && numPart > maxNum) {
                    maxNum = numPart
                }
            }
        }
        return activePrefix + (maxNum + 1)
    }

    fun preparePinPlacement(coords: Offset) {
        // Clearing the edit index marks this as a new pin rather than an edit of an existing one.
        editingPinIndex = null
        suggestedPinName = computeSuggestedPinName(selectedPinBaseType)
        customPinNameInput = ""
        pendingNewPinPhotos = emptyList()
        pendingPinCoords = coords
    }

    fun openEditPinForIndex(idx: Int) {
        val existing: PinAnnotation = activePageAnnotations.pins.getOrNull(idx) ?: return
        editingPinIndex = idx
        selectedPinBaseType = if (existing.baseType == "Pin") "Standard Pin" else existing.baseType
        suggestedPinName = existing.type
        customPinNameInput = existing.type
        drawColorHex = existing.color
        pendingPinCoords = Offset(existing.x, existing.y)
    }

    fun openShapePropertiesDialog(shapeIdx: Int) {
        val sh: ShapeAnnotation = activePageAnnotations.shapes.getOrNull(shapeIdx) ?: return
        editingShapeIndex = shapeIdx
        shapeDialogName = sh.name
        shapeDialogBorderColor = sh.color.ifBlank { "#ff3b30" }
        // An unfilled shape always shows a border, even when its stored line width is zero.
        shapeDialogHasBorder = sh.lineWidth > 0f || !sh.fill
        // A zero or negative width falls back to 3 so enabling the border gives a visible stroke.
        shapeDialogLineWidth = if (sh.lineWidth > 0f) sh.lineWidth else 3f
        shapeDialogFillEnabled = sh.fill
        shapeDialogFillColor = sh.fillColor?.takeIf { it.isNotBlank() } ?: "#fef08a"
        shapeDialogShowLabel = sh.showLabel
    }

    fun openEditTextForIndex(idx: Int) {
        val existing: TextAnnotation = activePageAnnotations.texts.getOrNull(idx) ?: return
        // PDF replacement texts reopen the replacement modal through a PdfTextItem carrying
        // isExistingAnnotationIndex. That index makes the modal keep the stored background
        // transparency instead of defaulting to transparent.
        if (existing.isPdfReplacement) {
            openPdfTextReplaceModal(
                PdfTextItem(
                    existing.text, existing.x, existing.y, existing.origWidth,
                    existing.fontSize, existing.fontSize, existing.fontWeight, existing.rotation,
                    origRotation = existing.origRotation,
                    layout = existing.layout,
                    isExistingAnnotationIndex = idx
                )
            )
        } else {
            editingTextIndex = idx
            textDialogInput = existing.text
            textDialogLayout = if (existing.layout != "column") existing.rotation.toString() else "column"
            textDialogHasBorder = existing.hasBorder
            val hasBg = !existing.bgColor.isNullOrBlank() && existing.bgColor != "transparent"
            textDialogFillBg = hasBg
            // Without a real background colour the previous fill colour field is left unchanged.
            if (hasBg) {
                textDialogFillColorHex = existing.bgColor!!
            }
            textFontSize = existing.fontSize
            drawColorHex = existing.color
            pendingTextCoords = Offset(existing.x, existing.y)
        }
    }

    fun openEditPhotoForIndex(idx: Int) {
        val existing: PhotoAnnotation = activePageAnnotations.photos.getOrNull(idx) ?: return
        editingPhotoIndex = idx
        photoCaptionInput = existing.caption
        pendingPhotoUri = null
        pendingPhotoCoords = Offset(existing.x, existing.y)
    }

    fun openEditDialogForSelected() {
        val sel = selectedElement ?: return
        // A grouped selection opens the group dialog seeded from the current draw colour and line
        // width, instead of a per-item dialog.
        if (isSelectionGrouped) {
            groupEditColor = drawColorHex
            groupEditLineWidth = lineWidthPx
            showGroupEditDialog = true
            return
        }
        when (sel.type) {
            "pin" -> openEditPinForIndex(sel.index)
            "text" -> openEditTextForIndex(sel.index)
            "photo" -> openEditPhotoForIndex(sel.index)
            "shape" -> openShapePropertiesDialog(sel.index)
            else -> {}
        }
    }

    /**
     * Returns the seed's cluster of indices, or an empty set for an invalid index. Only straight
     * segments count: line, arrow or ruler shapes with no point list. Any other seed yields just
     * itself.
     */
    fun findConnectedLineCluster(seedShapeIdx: Int, tol: Float = 8f): Set<Int> {
        val seed = activePageAnnotations.shapes.getOrNull(seedShapeIdx) ?: return emptySet()
        if (listOf("line", "arrow", "ruler").contains(seed.type) && seed.points.isNullOrEmpty()) {
            // Breadth-first search over straight segments whose endpoints touch within tol
            val visited = mutableSetOf<Int>()
            val queue = ArrayDeque<Int>()
            visited.add(seedShapeIdx)
            queue.add(seedShapeIdx)
            // Breadth-first search compares every shape against each dequeued one, so cost grows
            // with the square of the shape count. Endpoints (0,0) and (5,6) lie about 7.8 apart
            // and connect under the default tolerance of 8.
            while (queue.isNotEmpty()) {
                val curIdx = queue.removeFirst()
                val cur = activePageAnnotations.shapes.getOrNull(curIdx) ?: continue
                val curPts = listOf(Offset(cur.x, cur.y), Offset(cur.x2, cur.y2))
                for ((otherIdx, other) in activePageAnnotations.shapes.withIndex()) {
                    if (visited.contains(otherIdx) || !listOf("line", "arrow", "ruler").contains(other.type)) continue
                    if (!other.points.isNullOrEmpty()) continue
                    val otherPts = listOf(Offset(other.x, other.y), Offset(other.x2, other.y2))
                    val connected = curPts.any { cp ->
                        otherPts.any { op ->
                            hypot((cp.x - op.x).toDouble(), (cp.y - op.y).toDouble()) <= tol
                        }
                    }
                    if (connected) {
                        visited.add(otherIdx)
                        queue.add(otherIdx)
                    }
                }
            }
            return visited
        }
        return setOf(seedShapeIdx)
    }
}
