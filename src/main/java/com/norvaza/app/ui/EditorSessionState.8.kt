/*
 * Duplicates whatever is selected in the editor on the current page and appends the copies to the
 * active page's annotation lists, so existing indices stay valid. A group or multi-selection is
 * shifted as a block to the right of its combined bounds. A single element instead follows the
 * spacing of the previous element of the same kind, and it may first nudge the original onto a
 * shared axis. After every change an undo snapshot is taken first, and the page's stored
 * annotations are refreshed last so that views observing them redraw.
 */
package com.norvaza.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import java.util.LinkedHashSet
import kotlin.math.hypot

/**
 * Holds the editing session state: the active page's annotations, the current selection, the
 * manipulation mode, the alignment guide and the undo hooks used while cloning.
 */
class EditorSessionState {
    /**
     * Saved annotations per page number, as a Compose snapshot map, so writing an entry notifies
     * any composable that reads that page.
     */
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()

    // Duplicates the selected element or selection group, offsets the copies,
    // and sets smart alignment guides.
    fun cloneSelectedElement() {
        // A unified group and a plain multi-selection share one path: every member is cloned by
        // the same offset so their layout is kept.
        if (isUnifiedGroupOrMultiSelection()) {
            val selection = getEffectiveSelectedElements()
            // Returns without pushing an undo entry when the selection has no combined bounds, so
            // a clone that does nothing leaves no empty undo step.
            val bounds = getCombinedBounds(selection) ?: return
            pushUndoSnapshot()
            // Places the block just right of itself, e.g. a 100-wide selection gives dx = 128,
            // while a 10-wide one is raised to 36 and gives dx = 64.
            val dx = bounds.width().coerceAtLeast(36f) + 28f
            val dy = 0f
            val wasGrouped = isSelectionGrouped()
            // A time-based id makes the clones a new group of their own. For an ungrouped
            // selection the clones get a null groupId, so they are never joined to the originals'
            // groups.
            val duplicateGroupId = if (wasGrouped) "grp_${System.currentTimeMillis()}" else null
            // Insertion order is kept, so firstOrNull below is the clone of the first member in
            // selection order.
            val clones = LinkedHashSet<SelectedElementRef>()
            for (ref in selection) {
                when (ref.type) {
                    "pin" -> {
                        // Because copies are only appended, the indices held in selection still
                        // point at the originals while the loop runs.
                        val pin = activePageAnnotations.pins.getOrNull(ref.index)
                        if (pin != null) {
                            val copy = pin.copy(
                                x = pin.x + dx,
                                y = pin.y + dy,
                                photos = pin.photos?.map { it.copy() }?.toMutableList(),
                                groupId = duplicateGroupId
                            )
                            activePageAnnotations.pins.add(copy)
                            // The new pin is the last one in the list, so lastIndex right after
                            // add is its index.
                            clones.add(SelectedElementRef("pin", activePageAnnotations.pins.lastIndex))
                        }
                    }
                    "text" -> {
                        val text = activePageAnnotations.texts.getOrNull(ref.index)
                        if (text != null) {
                            val copy = text.copy(
                                x = text.x + dx,
                                y = text.y + dy,
                                isEditing = false,
                                groupId = duplicateGroupId
                            )
                            activePageAnnotations.texts.add(copy)
                            clones.add(SelectedElementRef("text", activePageAnnotations.texts.lastIndex))
                        }
                    }
                    "photo" -> {
                        val photo = activePageAnnotations.photos.getOrNull(ref.index)
                        if (photo != null) {
                            val copy = photo.copy(
                                x = photo.x + dx,
                                y = photo.y + dy,
                                groupId = duplicateGroupId
                            )
                            activePageAnnotations.photos.add(copy)
                            clones.add(SelectedElementRef("photo", activePageAnnotations.photos.lastIndex))
                        }
                    }
                    "shape" -> {
                        val shape = activePageAnnotations.shapes.getOrNull(ref.index)
                        if (shape != null) {
                            val copy = shape.copy(
                                x = shape.x + dx,
                                y = shape.y + dy,
                                x2 = shape.x2 + dx,
                                y2 = shape.y2 + dy,
                                points = shape.points?.map { Point2D(it.x + dx, it.y + dy) }?.toMutableList(),
                                groupId = duplicateGroupId
                            )
                            activePageAnnotations.shapes.add(copy)
                            clones.add(SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex))
                        }
                    }
                    else -> {}
                }
            }
            // A grouped clone is selected through one member only, with multi-selection cleared,
            // while ungrouped clones are all selected explicitly.
            if (wasGrouped) {
                multiSelectedElements = emptySet()
                selectedElement = clones.firstOrNull()
            } else {
                multiSelectedElements = clones
                selectedElement = clones.firstOrNull()
            }
            // Writes a deepCopy of the working annotations back under the current page, and the
            // counter bump then forces a redraw.
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return
        }

        // A missing selection or missing geometry ends the call before any undo snapshot is taken.
        val element = selectedElement ?: return
        val geometry = getElementGeometry(element) ?: return
        val previousGeometry = findPreviousSameTypeGeometry(element, geometry.kindKey)
        // The snapshot is pushed before shiftElementBy below, so undo also reverts the nudge to
        // the original.
        pushUndoSnapshot()

        // Default offset when there is no usable previous element: a 20-wide element is raised to
        // 32, so dx = 56 and the clone sits to its right.
        var dx = geometry.width.coerceAtLeast(32f) + 24f
        var dy = 0f
        // Follow the spacing of the previous element of the same kind, snapping to an axis when close to one
        if (previousGeometry != null) {
            // Example: previous centre (100,200) and current (160,205) give rawDx 60 and rawDy 5.
            // That is within 18 of the horizontal axis, so dx = 60 and dy = 0, the original moves
            // up 5, and the clone's centre lands at (220,200).
            val rawDx = geometry.centerX - previousGeometry.centerX
            val rawDy = geometry.centerY - previousGeometry.centerY
            val magnitude = hypot(rawDx, rawDy)
            // Below 6 the previous element nearly overlaps this one, so its spacing is ignored and
            // the default offset stays.
            if (magnitude >= 6f) {
                when {
                    kotlin.math.abs(rawDy) <= 18f && kotlin.math.abs(rawDx) > 12f -> {
                        dx = rawDx
                        dy = 0f
                        // The original is moved onto the previous element's row only when the gap
                        // is above 0.05, which skips shifts too small to matter.
                        if (kotlin.math.abs(rawDy) > 0.05f) shiftElementBy(element, 0f, -rawDy)
                    }
                    kotlin.math.abs(rawDx) <= 18f && kotlin.math.abs(rawDy) > 12f -> {
                        dx = 0f
                        dy = rawDy
                        if (kotlin.math.abs(rawDx) > 0.05f) shiftElementBy(element, -rawDx, 0f)
                    }
                    else -> {
                        dx = rawDx
                        dy = rawDy
                    }
                }
            }
        }

        // Geometry is read again because shiftElementBy may have moved the original. That fresh
        // position is the fallback alignment target.
        val updatedGeometry = getElementGeometry(element) ?: geometry

        when (element.type) {
            "pin" -> {
                val pin = activePageAnnotations.pins.getOrNull(element.index)
                if (pin != null) {
                    // Increment a trailing number in the pin type, e.g. "A1" -> "A2"
                    val match = Regex("^(.*?)(\\d+)$").find(pin.type)
                    val nextType = match?.let {
                        val prefix = it.groupValues[1]
                        // If the digits overflow Int, 1 is used, which gives prefix plus 2.
                        // Leading zeros are lost, e.g. "P007" becomes "P8", and "A9" becomes
                        // "A10". A type without trailing digits is copied unchanged.
                        val num = it.groupValues[2].toIntOrNull() ?: 1
                        prefix + (num + 1)
                    } ?: pin.type
                    val copy = pin.copy(x = pin.x + dx, y = pin.y + dy, type = nextType)
                    activePageAnnotations.pins.add(copy)
                    selectedElement = SelectedElementRef("pin", activePageAnnotations.pins.lastIndex)
                }
            }
            "text" -> {
                val text = activePageAnnotations.texts.getOrNull(element.index)
                if (text != null) {
                    val copy = text.copy(x = text.x + dx, y = text.y + dy, isEditing = false)
                    activePageAnnotations.texts.add(copy)
                    selectedElement = SelectedElementRef("text", activePageAnnotations.texts.lastIndex)
                }
            }
            "photo" -> {
                val photo = activePageAnnotations.photos.getOrNull(element.index)
                if (photo != null) {
                    val copy = photo.copy(x = photo.x + dx, y = photo.y + dy)
                    activePageAnnotations.photos.add(copy)
                    selectedElement = SelectedElementRef("photo", activePageAnnotations.photos.lastIndex)
                }
            }
            "shape" -> {
                val shape = activePageAnnotations.shapes.getOrNull(element.index)
                if (shape != null) {
                    // Straight lines, arrows and rulers are cloned together with the segments connected to them
                    if (shape.type in listOf("line", "arrow", "ruler") && shape.points.isNullOrEmpty()) {
                        // A cluster of size 1 holds just this segment, so it falls through to a
                        // single copy.
                        val cluster = findConnectedLineCluster(element.index)
                        if (cluster.size > 1) {
                            var firstNewIdx = activePageAnnotations.shapes.size
                            // Sorting keeps the copies in the same relative order as their
                            // sources. The selection goes to the copy of the lowest-index segment,
                            // not necessarily the one that was clicked.
                            cluster.sorted().forEachIndexed { i, idx ->
                                val segment = activePageAnnotations.shapes.getOrNull(idx)
                                if (segment != null) {
                                    activePageAnnotations.shapes.add(
                                        segment.copy(
                                            x = segment.x + dx,
                                            y = segment.y + dy,
                                            x2 = segment.x2 + dx,
                                            y2 = segment.y2 + dy
                                        )
                                    )
                                    if (i == 0) {
                                        firstNewIdx = activePageAnnotations.shapes.lastIndex
                                    }
                                }
                            }
                            selectedElement = SelectedElementRef("shape", firstNewIdx)
                        } else {
                            val copy = shape.copy(
                                x = shape.x + dx,
                                y = shape.y + dy,
                                x2 = shape.x2 + dx,
                                y2 = shape.y2 + dy
                            )
                            activePageAnnotations.shapes.add(copy)
                            selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
                        }
                    } else {
                        // Polyline points are shifted along with the endpoints, so the whole path
                        // keeps its shape at the new spot.
                        val copy = shape.copy(
                            x = shape.x + dx,
                            y = shape.y + dy,
                            x2 = shape.x2 + dx,
                            y2 = shape.y2 + dy,
                            points = shape.points?.map { Point2D(it.x + dx, it.y + dy) }?.toMutableList()
                        )
                        activePageAnnotations.shapes.add(copy)
                        selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
                    }
                }
            }
            else -> {}
        }

        // selectedElement now names the new copy, unless the source index was stale, in which case
        // it still names the original.
        val createdBase = selectedElement
        if (createdBase != null) {
            val clonedGeometry = getElementGeometry(createdBase)
            if (clonedGeometry != null) {
                // The axis is horizontal when the offset is mostly horizontal, and a tie counts as
                // horizontal.
                val axisIsHorizontal = kotlin.math.abs(dy) <= kotlin.math.abs(dx)
                // Other same-kind elements are the candidates, so the guide can snap to whichever
                // one lines up within the 4-unit tolerance passed below.
                val alignCandidates = getAllSameTypeGeometries(createdBase, clonedGeometry.kindKey)
                val bestAlign = findBestAxisAlignment(
                    targetCx = clonedGeometry.centerX,
                    targetCy = clonedGeometry.centerY,
                    candidates = alignCandidates,
                    isHorizontal = axisIsHorizontal,
                    maxTol = 4f
                )
                // With no candidate in tolerance, the guide falls back to the source element and
                // relates only to it.
                val targetGeo = bestAlign?.first ?: updatedGeometry
                val relatedGeos = bestAlign?.second ?: listOf(updatedGeometry)

                val deltaX = clonedGeometry.centerX - targetGeo.centerX
                val deltaY = clonedGeometry.centerY - targetGeo.centerY
                // distanceDelta is the distance between centres, e.g. 60 for the traced example
                // above.
                val distance = hypot(deltaX, deltaY)

                smartAlignmentGuide = SmartAlignmentGuide(
                    targetGeometry = targetGeo,
                    draggingCenterX = clonedGeometry.centerX,
                    draggingCenterY = clonedGeometry.centerY,
                    draggingLeft = clonedGeometry.left,
                    draggingTop = clonedGeometry.top,
                    draggingRight = clonedGeometry.right,
                    draggingBottom = clonedGeometry.bottom,
                    isHorizontalAlign = axisIsHorizontal,
                    isSelected = true,
                    distanceDelta = distance,
                    relatedGeometries = relatedGeos
                )
            }
        }
        // The mode is left at MOVE so the new selection can be dragged straight away.
        selectionManipMode = SelectionManipMode.MOVE

        // The page entry is refreshed after the guide and selection are set, so observers see the
        // final state of this clone.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
    }
}
