/*
 * Handles selection, grouping, deletion and group-transform capture for the current page's
 * annotations. It works on activePageAnnotations and stores each committed change in
 * allPagesAnnotations under the page number. Elements are addressed by SelectedElementRef, which
 * pairs a type string ("pin", "text", "photo" or "shape") with an index into the matching list, so
 * a ref only points at the right element until that list changes. Every mutating method follows
 * one order: pushUndoSnapshot, then the edit, then a deep copy stored for currentPage, then a bump
 * of redrawTrigger so observers repaint.
 */
package com.norvaza.app.ui

import android.graphics.RectF
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine

internal class EditorSessionState {

    /**
     * Keyed by page number. Each value is a deep copy of activePageAnnotations taken after an
     * edit, so later edits to the active page do not reach it. As a SnapshotStateMap, its writes
     * are observable by Compose.
     */
    private val allPagesAnnotations = SnapshotStateMap<Int, PageAnnotations>()

    fun isSelectionGrouped(): Boolean {
        // An active multi-selection is never reported as grouped, even when its members share a
        // groupId.
        if (multiSelectedElements.isNotEmpty()) return false
        val sel = selectedElement ?: return false
        val gid = getGroupIdOf(sel) ?: return false
        // A groupId carried by a single element does not count as a group.
        return getGroupMembers(gid).size >= 2
    }

    fun isUnifiedGroupOrMultiSelection(): Boolean {
        return multiSelectedElements.size >= 2 || isSelectionGrouped()
    }

    fun getCombinedBounds(refs: Set<SelectedElementRef>): RectF? {
        // The values start at the float extremes so the first bounds found always replace them.
        // Refs without bounds are skipped, and null is returned when none had any. Example:
        // (0,0,10,10) and (5,-2,20,8) combine to (0,-2,20,10).
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var any = false
        for (ref in refs) {
            val b = getElementBounds(ref) ?: continue
            minX = minOf(minX, b.left)
            minY = minOf(minY, b.top)
            maxX = maxOf(maxX, b.right)
            maxY = maxOf(maxY, b.bottom)
            any = true
        }
        return if (any) RectF(minX, minY, maxX, maxY) else null
    }

    fun findElementsInRect(rect: RectF): Set<SelectedElementRef> {
        val found = mutableSetOf<SelectedElementRef>()

        fun check(ref: SelectedElementRef) {
            val b = getElementBounds(ref) ?: return
            // RectF.intersects needs an overlap with positive area, so a box that only touches an
            // element's edge does not pick it. A hit adds the element's whole logical unit, and
            // the set drops duplicates when several members of one unit are hit.
            if (RectF.intersects(rect, b)) {
                found.addAll(expandRefToLogicalUnit(ref))
            }
        }

        activePageAnnotations.photos.indices.forEach { check(SelectedElementRef("photo", it)) }
        activePageAnnotations.pins.indices.forEach { check(SelectedElementRef("pin", it)) }
        activePageAnnotations.texts.indices.forEach { check(SelectedElementRef("text", it)) }
        activePageAnnotations.shapes.indices.forEach { check(SelectedElementRef("shape", it)) }
        return found
    }

    fun enterMultiSelectFromCurrent() {
        // The single selection widens to its whole logical unit. With nothing selected, the
        // multi-selection starts empty and selectedElement becomes null.
        multiSelectedElements = selectedElement?.let { expandRefToLogicalUnit(it) } ?: emptySet()
        selectedElement = multiSelectedElements.firstOrNull()
        activeTool = DrawingTool.MULTI_SELECT
        selectionManipMode = SelectionManipMode.MOVE
        smartAlignmentGuide = null
        redrawTrigger++
    }

    fun groupCurrentSelection(): Boolean {
        // An explicit multi-selection takes precedence over effectiveSelectedElements. Each ref is
        // widened to its logical unit, so picking one member of an existing group pulls in all of
        // that group's members.
        val raw = if (multiSelectedElements.isNotEmpty()) multiSelectedElements else effectiveSelectedElements
        val expanded = raw.flatMap { expandRefToLogicalUnit(it) }.toSet()
        // Fewer than two distinct elements is rejected before any undo snapshot is taken.
        if (expanded.size < 2) return false
        pushUndoSnapshot()
        // The id comes from the clock in milliseconds and overwrites any earlier groupId on every
        // member.
        val newGroupId = "grp_${System.currentTimeMillis()}"
        expanded.forEach { ref ->
            when (ref.type) {
                "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.groupId = newGroupId
                "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.groupId = newGroupId
                "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.groupId = newGroupId
                "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.groupId = newGroupId
            }
        }
        multiSelectedElements = emptySet()
        // The selection collapses to one member, and isSelectionGrouped then reports it as the
        // whole group.
        selectedElement = expanded.first()
        activeTool = DrawingTool.SELECT
        selectionManipMode = SelectionManipMode.MOVE
        groupLiveRotationDeg = 0f
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    fun ungroupCurrentSelection(): Boolean {
        val sel = selectedElement ?: return false
        val gid = getGroupIdOf(sel) ?: return false
        val members = getGroupMembers(gid)
        // Returns false without taking an undo snapshot when no members are found.
        if (members.isEmpty()) return false
        pushUndoSnapshot()
        members.forEach { ref ->
            when (ref.type) {
                "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.groupId = null
                "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.groupId = null
                "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.groupId = null
                "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.groupId = null
            }
        }
        multiSelectedElements = emptySet()
        // The element that was selected stays selected, now standing alone.
        selectedElement = sel
        selectionManipMode = SelectionManipMode.MOVE
        groupLiveRotationDeg = 0f
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    fun deleteSelectedElements() {
        // A group or a multi-selection of two or more deletes effectiveSelectedElements. A single
        // multi-selected ref deletes just that ref. Otherwise only selectedElement is deleted.
        val effective = when {
            isUnifiedGroupOrMultiSelection() -> effectiveSelectedElements
            multiSelectedElements.size == 1 -> multiSelectedElements
            else -> selectedElement?.let { setOf(it) } ?: emptySet()
        }
        if (effective.isEmpty()) return
        pushUndoSnapshot()
        // Indices are removed highest first so that each removal leaves the lower indices valid.
        // Deleting pins 1 then 3 would instead shift the old index 3 down to 2. Duplicate and
        // out-of-range indices are skipped.
        effective.filter { it.type == "pin" }.map { it.index }.distinct().sortedDescending().forEach {
            if (it >= 0 && it < activePageAnnotations.pins.size) activePageAnnotations.pins.removeAt(it)
        }
        effective.filter { it.type == "text" }.map { it.index }.distinct().sortedDescending().forEach {
            if (it >= 0 && it < activePageAnnotations.texts.size) activePageAnnotations.texts.removeAt(it)
        }
        effective.filter { it.type == "shape" }.map { it.index }.distinct().sortedDescending().forEach {
            if (it >= 0 && it < activePageAnnotations.shapes.size) activePageAnnotations.shapes.removeAt(it)
        }
        effective.filter { it.type == "photo" }.map { it.index }.distinct().sortedDescending().forEach {
            if (it >= 0 && it < activePageAnnotations.photos.size) activePageAnnotations.photos.removeAt(it)
        }
        // Any stored ref may now point at a different element, so all selection state is cleared.
        selectedElement = null
        multiSelectedElements = emptySet()
        smartAlignmentGuide = null
        groupLiveRotationDeg = 0f
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
    }

    /**
     * Returns null when no ref has bounds. Otherwise each element is copied under its index
     * together with the combined bounds, so the snapshot keeps its values after the live lists are
     * edited.
     */
    fun captureGroupSnapshot(refs: Set<SelectedElementRef>): GroupTransformSnapshot? {
        val bounds = getCombinedBounds(refs) ?: return null
        val pinsMap = mutableMapOf<Int, PinAnnotation>()
        val photosMap = mutableMapOf<Int, PhotoAnnotation>()
        val textsMap = mutableMapOf<Int, Pair<TextAnnotation, Offset>>()
        val shapesMap = mutableMapOf<Int, ShapeAnnotation>()

        // Pins copy their photo list item by item, and shapes rebuild their point list, so edits
        // to the live nested lists do not reach the snapshot. Photos and texts get a plain copy().
        refs.forEach { ref ->
            when (ref.type) {
                "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.let { pinsMap[ref.index] = it.copy(photos = it.photos?.map { a -> a.copy() }?.toMutableList()) }
                "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.let { photosMap[ref.index] = it.copy() }
                "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.let {
                    val b = BlueprintPdfEngine.computeTextWorldBounds(it)
                    // PDF replacement texts keep their own anchor; others use the bounds centre
                    textsMap[ref.index] = it.copy() to Offset(
                        if (it.isPdfReplacement) it.x else b.centerX(),
                        if (it.isPdfReplacement) it.y else b.centerY()
                    )
                }
                "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.let { shapesMap[ref.index] = it.copy(points = it.points?.map { p -> Point2D(p.x, p.y) }?.toMutableList()) }
            }
        }
        return GroupTransformSnapshot(refs, RectF(bounds), pinsMap, photosMap, textsMap, shapesMap)
    }

}
