/*
 * Joins the editor's tools to the session: the pointer handling on the page canvas for every
 * DrawingTool, the tool bar under the canvas (tools, toggles, colour and width, selection actions)
 * and every tool dialog (text, pin, photo, shape properties, group edit, PDF text replacement,
 * ruler calibration, pin photo viewer). Touches are mapped into page coordinates through
 * screenToCanvasCoords. The logic itself stays in EditorSessionState; each edit here follows its
 * order: pushUndoSnapshot, the change to activePageAnnotations, a deep copy stored for currentPage
 * in allPagesAnnotations, then a bump of redrawTrigger.
 */
package com.norvaza.app.ui

import android.content.Context
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import coil.compose.AsyncImage
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinPhotoAttachment
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

// ─── Canvas gestures ───

/** Colours offered by the tool bar and the colour fields of the dialogs. */
private val PresetColors = listOf("#ff3b30", "#000000", "#0000cc", "#10b981", "#f59e0b", "#ffffff")

/** Stroke widths offered by the tool bar and the shape dialogs. */
private val PresetWidths = listOf(1f, 2f, 3f, 6f, 10f)

/** Tools that draw a ShapeAnnotation by dragging, with the shape type each one stores. */
private val DrawShapeTypes = mapOf(
    DrawingTool.PEN to "pen",
    DrawingTool.LINE to "line",
    DrawingTool.ARROW to "arrow",
    DrawingTool.RULER to "ruler",
    DrawingTool.RECT to "rect",
    DrawingTool.CIRCLE to "circle",
    DrawingTool.TRIANGLE to "triangle"
)

/**
 * Snap and loop tolerance in page units: 24 at zoom 1, shrinking as the page is zoomed in, kept
 * within 8..40.
 */
private fun EditorSessionState.snapTolerance(): Float =
    (24f / zoomScale.coerceAtLeast(0.25f)).coerceIn(8f, 40f)

/** Stores the active page for the current page number and asks the canvas to redraw. */
private fun EditorSessionState.storeActivePage() {
    // The deep copy keeps the stored page separate from activePageAnnotations, so later in-place
    // edits do not reach allPagesAnnotations until the next store. The trigger bump is what the
    // canvas, tool bar and dialogs read to recompose.
    allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    redrawTrigger++
}

/** The element's own rotation in degrees; 0 for elements without one. */
private fun EditorSessionState.rotationOf(ref: SelectedElementRef): Float = when (ref.type) {
    "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.rotation ?: 0f
    "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.rotation ?: 0f
    "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.rotation?.toFloat() ?: 0f
    "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.rotation ?: 0f
    else -> 0f
}

/** One move, resize or rotate drag of the selection, measured from its start. */
private class SelectionDrag(val snap: GroupTransformSnapshot, val start: Offset, val baseDeg: Float)

/**
 * All pointer input on the page canvas. PAN pans with one finger and zooms with two; every other
 * tool maps its touches through screenToCanvasCoords and acts through the session: taps select,
 * place or erase, drags draw, move, scale, rotate or span a marquee.
 */
internal fun Modifier.editorToolGestures(
    state: EditorSessionState,
    model: DrawingsViewModel,
    record: DrawingRecord,
    scope: CoroutineScope
): Modifier = this
    .pointerInput(state, record.localId) {
        // Kept across gestures, so a second tap on the same element can count as a double tap.
        var lastTapTime = 0L
        // The element hit by the previous SELECT tap, or null for a tap on empty page or with
        // another tool. It is paired with lastTapTime for double-tap detection.
        var lastTapRef: SelectedElementRef? = null
        awaitEachGesture {
            // requireUnconsumed is false, so the gesture starts even when another handler has
            // already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The tool is read once, at the down. Changing tools mid-gesture does not change how
            // this gesture ends.
            val tool = state.activeTool
            if (tool == DrawingTool.PAN) {
                // Pan by the pointers' mean movement, zoom about their centroid, until all lift.
                while (true) {
                    // Each event may carry several pointers. The loop only ends once none of them
                    // is pressed.
                    val event = awaitPointerEvent()
                    if (event.changes.none { it.pressed }) break
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = true)
                    // calculateZoom gives 1 for a single finger, so this block only runs with two
                    // or more fingers. The Unspecified check guards the centroid.
                    if (zoom != 1f && centroid != Offset.Unspecified) {
                        val oldZoom = state.zoomScale
                        // Zoom is clamped to 0.05..40, so repeated pinches cannot collapse the
                        // page or blow it up without limit.
                        val newZoom = (oldZoom * zoom).coerceIn(0.05f, 40f)
                        // Keeps the page point under the centroid in place while zooming.
                        val cx = centroid.x - state.viewportSize.width / 2f
                        val cy = centroid.y - state.viewportSize.height / 2f
                        state.panOffsetX = cx - (cx - state.panOffsetX) * newZoom / oldZoom
                        state.panOffsetY = cy - (cy - state.panOffsetY) * newZoom / oldZoom
                        state.zoomScale = newZoom
                    }
                    // Finger movement is added after the zoom correction, so pinching and dragging
                    // in one event both take effect.
                    state.panOffsetX += pan.x
                    state.panOffsetY += pan.y
                    // Consuming every change keeps other pointer handlers from acting on this pan
                    // or zoom.
                    event.changes.forEach { it.consume() }
                }
                return@awaitEachGesture
            }

            val startScreen = down.position
            // The down point is mapped into page coordinates once. Taps use it, and every later
            // drag measures from it.
            val start = state.screenToCanvasCoords(startScreen)
            var dragging = false
            var selectionDrag: SelectionDrag? = null
            // Starts at the touched point. Line-like tools may move it onto a snapped line end
            // when the drag begins.
            var drawStart = start
            val penPoints = mutableListOf<Point2D>()
            while (true) {
                val event = awaitPointerEvent()
                // Only the first finger is tracked. If its change is missing from an event, the
                // loop ends without a tap or a drag end.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val pt = state.screenToCanvasCoords(change.position)
                // The finger lifting ends the gesture. It counts as a drag end if the slop was
                // crossed, and as a tap otherwise.
                if (!change.pressed) {
                    change.consume()
                    if (dragging) {
                        onToolDragEnd(state, model, tool, selectionDrag, pt)
                    } else {
                        val ref = if (tool == DrawingTool.SELECT) state.findElementAtCoords(start, true) else null
                        // A double tap needs the SELECT tool, an element under the finger, the
                        // same element as the previous tap, and no more than the platform's
                        // double-tap timeout between the two releases.
                        val isDoubleTap = tool == DrawingTool.SELECT && ref != null && ref == lastTapRef &&
                            change.uptimeMillis - lastTapTime <= viewConfiguration.doubleTapTimeoutMillis
                        // Recorded on every tap, including a miss with a null ref. A tap on empty
                        // page therefore breaks a pending double tap.
                        lastTapTime = change.uptimeMillis
                        lastTapRef = ref
                        if (isDoubleTap) {
                            state.openEditDialogForSelected()
                        } else {
                            // Taps act on the down point, not the release point, so a small wobble
                            // under the slop does not shift where a pin or text lands.
                            onToolTap(state, model, tool, start)
                        }
                    }
                    break
                }
                // touchSlop is measured in screen pixels. The drag threshold is therefore the same
                // at any zoom.
                if (!dragging && (change.position - startScreen).getDistance() > viewConfiguration.touchSlop) {
                    dragging = true
                    selectionDrag = null
                    when {
                        tool == DrawingTool.SELECT || tool == DrawingTool.MULTI_SELECT -> {
                            // On empty page, MULTI_SELECT falls back to a marquee. SELECT gets a
                            // null selectionDrag, and no drag branch below matches it, so that
                            // drag does nothing.
                            selectionDrag = beginSelectionDrag(state, tool, start)
                            if (selectionDrag == null && tool == DrawingTool.MULTI_SELECT) {
                                state.marqueeStartPt = start
                                state.marqueeCurrentPt = start
                            }
                        }
                        // Any key of DrawShapeTypes counts, from pen to triangle.
                        tool in DrawShapeTypes -> {
                            // Line-like strokes start on a nearby line end when there is one.
                            drawStart = if (tool == DrawingTool.LINE || tool == DrawingTool.ARROW || tool == DrawingTool.RULER) {
                                state.findNearestLineEndpoint(start, state.snapTolerance()) ?: start
                            } else start
                            // The first point is recorded for every shape tool, but only PEN keeps
                            // adding points and passes them into the shape.
                            penPoints.add(Point2D(drawStart.x, drawStart.y))
                        }
                    }
                }
                if (dragging) {
                    change.consume()
                    when {
                        selectionDrag != null -> updateSelectionDrag(state, selectionDrag, pt)
                        tool == DrawingTool.MULTI_SELECT -> state.marqueeCurrentPt = pt
                        // The eraser works on every move, so a drag deletes each element the
                        // finger passes over.
                        tool == DrawingTool.ERASER -> eraseAt(state, pt)
                        tool in DrawShapeTypes -> {
                            var end = pt
                            if (tool == DrawingTool.LINE || tool == DrawingTool.ARROW || tool == DrawingTool.RULER) {
                                // Each move looks for a line end within tolerance near the finger,
                                // passing drawStart as well. The result, or null, is kept in
                                // activeSealSnapPoint until the drag ends.
                                val snapped = state.findNearestLineEndpoint(pt, state.snapTolerance(), drawStart)
                                state.activeSealSnapPoint = snapped
                                if (snapped != null) end = snapped
                            }
                            if (tool == DrawingTool.PEN) penPoints.add(Point2D(pt.x, pt.y))
                            // The shape in progress is rebuilt on every move from drawStart to the
                            // current end. Pen points are copied, so adding to penPoints
                            // afterwards does not change a shape already built.
                            state.inProgressShape = ShapeAnnotation(
                                type = DrawShapeTypes.getValue(tool),
                                x = drawStart.x, y = drawStart.y, x2 = end.x, y2 = end.y,
                                points = if (tool == DrawingTool.PEN) penPoints.map { Point2D(it.x, it.y) }.toMutableList() else null,
                                color = state.drawColorHex,
                                fill = state.fillShape && tool in listOf(DrawingTool.RECT, DrawingTool.CIRCLE, DrawingTool.TRIANGLE),
                                orientation = state.triangleOrientation.ifBlank { "0" },
                                lineWidth = state.lineWidthPx
                            )
                        }
                    }
                }
            }
        }
    }

/** A tap (no drag) with the given tool at page point [pt]. */
private fun onToolTap(
    state: EditorSessionState,
    model: DrawingsViewModel,
    tool: DrawingTool,
    pt: Offset
) {
    // A tap acts only for the tools listed here. PAN never reaches this function, and any other
    // tool falls through to the empty else.
    when (tool) {
        DrawingTool.SELECT -> {
            // A SELECT tap replaces any area selection with the element under the point, or with
            // nothing on empty page. It also resets the alignment guide and the live group
            // rotation.
            state.multiSelectedElements = emptySet()
            state.selectedElement = state.findElementAtCoords(pt, true)
            state.smartAlignmentGuide = null
            state.groupLiveRotationDeg = 0f
            state.redrawTrigger++
        }
        DrawingTool.MULTI_SELECT -> {
            // A tap adds the logical unit under it to the area selection, or takes it out again;
            // a tap on empty page clears the selection.
            val ref = state.findElementAtCoords(pt)
            // Unlike SELECT's single tap, this hit test does not pass true as a second argument.
            if (ref == null) {
                state.multiSelectedElements = emptySet()
                state.selectedElement = null
            } else {
                val unit = state.expandRefToLogicalUnit(ref)
                // The whole unit is toggled. Example: if the unit is {a, b} and only a is
                // selected, not all of it is in, so both are added. A second tap then finds both
                // present and removes both.
                state.multiSelectedElements = if (state.multiSelectedElements.containsAll(unit)) {
                    state.multiSelectedElements - unit
                } else {
                    state.multiSelectedElements + unit
                }
                // The primary selection becomes the first element in the set's order, or null once
                // the set is empty.
                state.selectedElement = state.multiSelectedElements.firstOrNull()
            }
            state.redrawTrigger++
        }
        DrawingTool.ERASER -> eraseAt(state, pt)
        DrawingTool.BREAK -> state.breakShapeAtPoint(pt)
        DrawingTool.TEXT -> {
            // Starts a new text: the index is cleared and the dialog fields are reset from the
            // session's text defaults. Setting pendingTextCoords last is what makes
            // EditorToolDialogs show the dialog.
            state.editingTextIndex = null
            state.textDialogInput = ""
            state.textDialogLayout = state.textLayoutMode
            state.textDialogHasBorder = state.textHasBorder
            state.textDialogFillColorHex = state.textFillColorHex
            state.pendingTextCoords = pt
        }
        DrawingTool.PIN -> state.preparePinPlacement(pt)
        DrawingTool.PHOTO -> {
            // Clears any previous pick, so the new photo dialog starts empty. pendingPhotoCoords
            // then opens it.
            state.editingPhotoIndex = null
            state.photoCaptionInput = ""
            state.pendingPhotoUri = null
            state.pendingPhotoCoords = pt
        }
        DrawingTool.EDIT_PDF_TEXT -> {
            // A replacement already placed reopens its own dialog; otherwise the PDF run under
            // the tap is offered for replacement.
            val existing = state.findElementAtCoords(pt)
            // Only a text annotation flagged as a PDF replacement reopens its edit dialog. A tap
            // on ordinary text falls through to the PDF run lookup.
            if (existing?.type == "text" && state.activePageAnnotations.texts.getOrNull(existing.index)?.isPdfReplacement == true) {
                state.openEditTextForIndex(existing.index)
            } else {
                state.findPdfTextItemAtCoords(pt)?.let { state.openPdfTextReplaceModal(it) }
            }
        }
        DrawingTool.LINE -> {
            // In continuous mode a tap draws the next segment from the end of the previous one.
            val from = state.lastLineEnd
            // A tap draws a segment only in continuous mode and only after a first segment has set
            // lastLineEnd. Otherwise a LINE tap does nothing.
            if (state.continuousLineMode && from != null) {
                // The segment's far end snaps to a nearby line end within tolerance, measured from
                // the previous end, and otherwise stays at the tap.
                val to = state.findNearestLineEndpoint(pt, state.snapTolerance(), from) ?: pt
                commitDrawnShape(
                    state, model,
                    ShapeAnnotation(type = "line", x = from.x, y = from.y, x2 = to.x, y2 = to.y, color = state.drawColorHex, lineWidth = state.lineWidthPx)
                )
            }
        }
        else -> {}
    }
}

/** Removes the element under [pt], if any, through the session's delete. */
private fun eraseAt(state: EditorSessionState, pt: Offset) {
    // A miss does nothing. A hit clears any area selection and makes this element the only
    // selection before the session's delete runs.
    val ref = state.findElementAtCoords(pt) ?: return
    state.multiSelectedElements = emptySet()
    state.selectedElement = ref
    state.deleteSelectedElements()
}

/**
 * Starts moving, scaling or rotating the selection when the drag begins on it (or, for SELECT,
 * on another element, which becomes the selection). Null when the drag starts on empty page.
 */
private fun beginSelectionDrag(state: EditorSessionState, tool: DrawingTool, start: Offset): SelectionDrag? {
    // The tolerance follows zoom, so grabbing the selection is as easy zoomed out as zoomed in.
    val tol = state.snapTolerance()
    val current = state.getEffectiveSelectedElements()
    // The grab area is the selection's combined bounds, grown by the tolerance on every side and
    // by another 26 above. Example: bounds (100, 100, 200, 150) with tolerance 24 become (76, 50,
    // 224, 174).
    val onSelection = current.isNotEmpty() && state.getCombinedBounds(current)?.let {
        RectF(it).apply { inset(-tol, -tol - 26f) }.contains(start.x, start.y)
    } == true
    if (!onSelection) {
        // Off the selection, MULTI_SELECT returns null here, and the caller starts a marquee
        // instead.
        if (tool != DrawingTool.SELECT) return null
        val hit = state.findElementAtCoords(start, true) ?: return null
        state.multiSelectedElements = emptySet()
        state.selectedElement = hit
        state.groupLiveRotationDeg = 0f
    }
    val selection = state.getEffectiveSelectedElements()
    // A move carries the whole logical unit (a group or a chain of connected lines); resize and
    // rotate act on what is selected.
    val refs = if (state.selectionManipMode == SelectionManipMode.MOVE) {
        // In MOVE mode each selected element is expanded to its logical unit, and the set removes
        // any duplicates.
        selection.flatMap { state.expandRefToLogicalUnit(it) }.toSet()
    } else selection
    // With no snapshot there is no drag, and nothing is pushed to the undo stack.
    val snap = state.captureGroupSnapshot(refs) ?: return null
    // Undo is pushed once, before any change, so one undo reverts the whole drag.
    state.pushUndoSnapshot()
    state.smartAlignmentGuide = null
    // A single element starts from its own rotation; a group starts from the live group angle.
    // This base is what the soft angle snap adds to.
    val baseDeg = if (refs.size == 1) state.rotationOf(refs.first()) else state.groupLiveRotationDeg
    return SelectionDrag(snap, start, baseDeg)
}

/**
 * Each move passes the start snapshot and the total offset from the drag's start, not the step
 * since the last event.
 */
private fun updateSelectionDrag(state: EditorSessionState, drag: SelectionDrag, pt: Offset) {
    val cx = drag.snap.initBounds.centerX()
    val cy = drag.snap.initBounds.centerY()
    when (state.selectionManipMode) {
        SelectionManipMode.MOVE -> state.applyGroupMove(drag.snap, pt.x - drag.start.x, pt.y - drag.start.y)
        SelectionManipMode.RESIZE -> {
            // The scale factor is the finger's distance from the start bounds' centre divided by
            // its starting distance. Example: 50 at the start and 75 now gives 1.5. A start within
            // 1 unit of the centre is skipped, to avoid dividing by almost zero.
            val d0 = hypot(drag.start.x - cx, drag.start.y - cy)
            if (d0 > 1f) state.applyGroupScale(drag.snap, hypot(pt.x - cx, pt.y - cy) / d0)
        }
        SelectionManipMode.ROTATE -> {
            // Angles are measured about the start bounds' centre. On a y-down page, a drag from
            // due right of the centre to due below it gives +90°.
            val a0 = atan2(drag.start.y - cy, drag.start.x - cx)
            val a1 = atan2(pt.y - cy, pt.x - cx)
            val raw = ((a1 - a0) * 180.0 / PI).toFloat()
            // The resulting angle snaps, so the element settles on 0°, 45°, 90°... when near one.
            val snapped = state.applySoftAngleSnap(drag.baseDeg + raw)
            // The group is rotated by the snapped angle minus the base. groupLiveRotationDeg then
            // keeps the absolute angle for the next drag.
            state.applyGroupRotate(drag.snap, snapped - drag.baseDeg)
            state.groupLiveRotationDeg = snapped
        }
    }
    state.redrawTrigger++
}

private fun onToolDragEnd(
    state: EditorSessionState,
    model: DrawingsViewModel,
    tool: DrawingTool,
    selectionDrag: SelectionDrag?,
    pt: Offset
) {
    when {
        // A selection drag has already changed the page on every move; ending it only stores the
        // page and redraws.
        selectionDrag != null -> state.storeActivePage()
        tool == DrawingTool.MULTI_SELECT -> {
            val a = state.marqueeStartPt
            // If no move was recorded, the marquee ends at the release point.
            val b = state.marqueeCurrentPt ?: pt
            state.marqueeStartPt = null
            state.marqueeCurrentPt = null
            if (a != null) {
                // Ordering the corners lets a marquee be dragged in any direction. Example: from
                // (300, 200) to (100, 50) gives the rect (100, 50, 300, 200).
                val found = state.findElementsInRect(RectF(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y)))
                state.multiSelectedElements = found
                state.selectedElement = found.firstOrNull()
                // After a marquee the mode goes back to MOVE and the group angle to 0, whatever
                // the last selection used.
                state.selectionManipMode = SelectionManipMode.MOVE
                state.groupLiveRotationDeg = 0f
            }
            state.redrawTrigger++
        }
        tool in DrawShapeTypes -> {
            val shape = state.inProgressShape
            state.inProgressShape = null
            state.activeSealSnapPoint = null
            if (shape != null) {
                // A pen stroke needs at least 2 points; any other shape needs its two ends at
                // least 3 page units apart. A 2 by 2 rect drag, with a diagonal of about 2.83, is
                // dropped.
                val tooSmall = if (shape.type == "pen") (shape.points?.size ?: 0) < 2
                else hypot(shape.x2 - shape.x, shape.y2 - shape.y) < 3f
                if (!tooSmall) commitDrawnShape(state, model, shape)
            }
            state.redrawTrigger++
        }
    }
}

/**
 * Adds a drawn shape to the page. A calibrating ruler only measures; a line that closes a loop of
 * lines becomes a polygon; a new closed shape opens its properties dialog when the toggle is on.
 */
private fun commitDrawnShape(state: EditorSessionState, model: DrawingsViewModel, shape: ShapeAnnotation) {
    val length = hypot(shape.x2 - shape.x, shape.y2 - shape.y)
    // While calibrating, the ruler is never added to the page. Its length is handed to the
    // calibration dialog, which pendingCalibrationPxDist opens, with "1.0" filled in when the
    // input is blank.
    if (shape.type == "ruler" && state.isCalibratingScale) {
        state.calibrationMetersInput = state.calibrationMetersInput.ifBlank { "1.0" }
        state.pendingCalibrationPxDist = length
        return
    }
    val userId = model.currentUser.id
    // The shape is stamped with the current user's id before it is merged or added, so history
    // highlighting can find it.
    shape.userId = userId
    val tol = state.snapTolerance()
    if (shape.type == "line") {
        // The line is checked first for closing a loop of existing lines, using the same tolerance
        // at both ends.
        val loop = state.findClosableLineLoop(Offset(shape.x, shape.y), Offset(shape.x2, shape.y2), tol, tol)
        if (loop != null) {
            // The undo snapshot is taken before the merge, so one undo brings back the separate
            // lines.
            state.pushUndoSnapshot()
            // The merge does not go through storeActivePage here; only the redraw trigger is
            // bumped below.
            val polygonIdx = state.mergeClosedLineLoopIntoPolygon(loop, shape.color, state.fillShape, shape.lineWidth, userId)
            state.selectedElement = null
            // A closed loop ends any continuous line, so the next tap starts fresh.
            state.lastLineEnd = null
            state.redrawTrigger++
            if (state.promptShapePropsOnCreate) state.openShapePropertiesDialog(polygonIdx)
            return
        }
    }
    // The ordinary path: undo, then add, then store. The shape's index is its position as the last
    // shape.
    state.pushUndoSnapshot()
    state.activePageAnnotations.shapes.add(shape)
    val idx = state.activePageAnnotations.shapes.lastIndex
    state.storeActivePage()
    if (shape.type == "line") {
        // A new line may also close a sealed cluster of lines, with a fixed tolerance of 8. When
        // it does, the resulting polygon is the last shape, and that index is the one offered to
        // the properties dialog.
        if (state.tryCloseSealedClusterIntoPolygon(idx, 8f)) {
            if (state.promptShapePropsOnCreate) state.openShapePropertiesDialog(state.activePageAnnotations.shapes.lastIndex)
            return
        }
        // Only a line that stays open is remembered as the start of the next continuous segment.
        if (state.continuousLineMode) state.lastLineEnd = Offset(shape.x2, shape.y2)
    }
    val ratio = state.scaleRatio
    // The ruler's length in metres is its page length divided by the scale ratio. Example: a ratio
    // of 50 and a length of 250 give 5 m. Without a positive ratio the last value is kept.
    if (shape.type == "ruler" && ratio != null && ratio > 0) state.rulerTotalMeters = length / ratio
    // The properties dialog opens for new rect, circle and triangle shapes only, never for lines,
    // arrows, rulers or pen strokes.
    if (state.promptShapePropsOnCreate && shape.type in listOf("rect", "circle", "triangle")) {
        state.openShapePropertiesDialog(idx)
    }
}

// ─── Tool bar ───

@Composable
private fun ToolChip(text: String, active: Boolean, onClick: () -> Unit) {
    // The active state changes both the fill and the border colour, so the current choice shows
    // even in a long scrolling row.
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) Color(0xFF0284C7) else Color(0xFF27272A))
            .border(1.dp, if (active) Color(0xFF38BDF8) else Color(0xFF3F3F46), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ColorSwatch(hex: String, selected: Boolean, onClick: () -> Unit) {
    // toColorInt throws on malformed hex. runCatching turns that into grey, so a half-typed colour
    // in a text field cannot crash the swatch.
    val color = runCatching { Color(hex.toColorInt()) }.getOrDefault(Color.Gray)
    Box(
        modifier = Modifier
            .padding(2.dp)
            .size(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .border(if (selected) 3.dp else 1.dp, if (selected) Color(0xFF38BDF8) else Color(0xFF71717A), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
    )
}

/** The tools, the session toggles, colour and width, and the actions on the selection. */
@Composable
internal fun EditorToolBar(state: EditorSessionState) {
    // Selection and annotation lists change in place; reading the trigger recomposes the bar.
    state.redrawTrigger
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF12141C)).padding(4.dp)) {
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // One chip per tool, in the enum's declaration order, inside a row that scrolls
            // sideways.
            DrawingTool.values().forEach { tool ->
                ToolChip("${tool.iconEmoji} ${tool.label}", state.activeTool == tool) {
                    // Switching tools drops any shape in progress and any marquee, so nothing half
                    // drawn is left on the canvas.
                    state.activeTool = tool
                    state.inProgressShape = null
                    state.marqueeStartPt = null
                    state.marqueeCurrentPt = null
                }
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToolChip("Angle snap", state.angleSnapEnabled) { state.angleSnapEnabled = !state.angleSnapEnabled }
            ToolChip("Continuous line", state.continuousLineMode) {
                state.continuousLineMode = !state.continuousLineMode
                // Turning continuous mode off forgets the last end, so turning it back on does not
                // connect to an old segment.
                if (!state.continuousLineMode) state.lastLineEnd = null
            }
            ToolChip("Shape props on create", state.promptShapePropsOnCreate) {
                state.promptShapePropsOnCreate = !state.promptShapePropsOnCreate
            }
            ToolChip("Fill", state.fillShape) { state.fillShape = !state.fillShape }
            Box {
                ToolChip("Colour", false) { state.bottomColorMenuExpanded = true }
                DropdownMenu(expanded = state.bottomColorMenuExpanded, onDismissRequest = { state.bottomColorMenuExpanded = false }) {
                    // Colours match without regard to case, so "#FF3B30" and "#ff3b30" select the
                    // same swatch.
                    Row { PresetColors.forEach { hex -> ColorSwatch(hex, state.drawColorHex.equals(hex, true)) { state.drawColorHex = hex; state.bottomColorMenuExpanded = false } } }
                }
            }
            Box {
                // The label shows the width cut down to a whole number, as the presets are whole
                // numbers.
                ToolChip("Width ${state.lineWidthPx.toInt()}", false) { state.bottomWidthMenuExpanded = true }
                DropdownMenu(expanded = state.bottomWidthMenuExpanded, onDismissRequest = { state.bottomWidthMenuExpanded = false }) {
                    PresetWidths.forEach { w ->
                        DropdownMenuItem(text = { Text("${w.toInt()} px") }, onClick = { state.lineWidthPx = w; state.bottomWidthMenuExpanded = false })
                    }
                }
            }
            if (state.activeTool == DrawingTool.RULER) {
                // Calibration is offered only with the ruler tool, as only a ruler drag feeds
                // commitDrawnShape's calibration branch.
                ToolChip("Calibrate", state.isCalibratingScale) { state.isCalibratingScale = !state.isCalibratingScale }
            }
            val ratio = state.scaleRatio
            if (ratio != null && ratio > 0) {
                // Formatted with the default locale. Example: a ratio of 50 and a last ruler of 5
                // m show "Scale 1 m = 50.0 px · last 5.00 m".
                Text(
                    "Scale 1 m = ${"%.1f".format(ratio)} px · last ${"%.2f".format(state.rulerTotalMeters)} m",
                    color = Color(0xFF94A3B8), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp)
                )
            } else if (state.isCalibratingScale) {
                Text("Draw a ruler over a known length", color = Color(0xFF94A3B8), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
            }
        }
        // The selection actions appear only while something is selected, including an area
        // selection.
        val selection = state.getEffectiveSelectedElements()
        if (selection.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SelectionManipMode.values().forEach { mode ->
                    val label = when (mode) {
                        SelectionManipMode.MOVE -> "Move"
                        SelectionManipMode.RESIZE -> "Resize"
                        SelectionManipMode.ROTATE -> "Rotate"
                    }
                    ToolChip(label, state.selectionManipMode == mode) { state.selectionManipMode = mode; state.redrawTrigger++ }
                }
                ToolChip("Duplicate", false) { state.cloneSelectedElement() }
                // A grouped selection offers Ungroup. An ungrouped one offers Group only when at
                // least 2 elements are selected.
                if (state.isSelectionGrouped()) {
                    ToolChip("Ungroup", false) { state.ungroupCurrentSelection() }
                } else if (selection.size >= 2) {
                    ToolChip("Group", false) { state.groupCurrentSelection() }
                }
                val sel = state.selectedElement
                val selShape = if (sel?.type == "shape") state.activePageAnnotations.shapes.getOrNull(sel.index) else null
                // Flip is offered only for a single straight line, arrow or ruler whose points
                // list is null or empty.
                if (selShape != null && selShape.type in listOf("line", "arrow", "ruler") && selShape.points.isNullOrEmpty()) {
                    ToolChip("Flip", false) { state.flipSelectedLine() }
                }
                ToolChip("Edit", false) { state.openEditDialogForSelected() }
                ToolChip("Delete", false) { state.deleteSelectedElements() }
            }
        }
    }
}

// ─── Dialogs ───

/** Copies a picked image into the app's photos folder; null when it can't be read. */
private fun copyPickedImage(context: Context, model: DrawingsViewModel, uri: Uri, prefix: String): File? = runCatching {
    // The file is named by the prefix and the current time in milliseconds; parent folders are
    // created as needed.
    val out = File(model.localStore.photosDir, "${prefix}_${System.currentTimeMillis()}.jpg")
    out.parentFile?.mkdirs()
    // A null stream throws at the !!, and any read or write error is thrown too. runCatching turns
    // both into a null result.
    context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
    out
}.getOrNull()

@Composable
private fun ColorField(label: String, value: String, onChange: (String) -> Unit) {
    Column {
        OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true)
        // Picking a swatch sends its hex through the same onChange as typing does.
        Row { PresetColors.forEach { hex -> ColorSwatch(hex, value.equals(hex, true)) { onChange(hex) } } }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, not just the box, so the label can be tapped too.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onChange(!checked) }) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}

@Composable
private fun OptionRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        // Each option is a value and a label pair. The chip is active when its value equals the
        // selected string exactly.
        options.forEach { (value, label) -> ToolChip(label, selected == value) { onSelect(value) } }
    }
}

/**
 * "0", "90" and "270" are rotations in degrees; "column" is a layout with no rotation.
 */
private val TextLayouts = listOf("0" to "Horizontal", "90" to "90°", "270" to "270°", "column" to "Column")

/** Every tool dialog, each shown while its session field is set. */
@Composable
internal fun EditorToolDialogs(state: EditorSessionState, model: DrawingsViewModel, record: DrawingRecord) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pin photos and photo captions live in plain lists; the trigger recomposes after edits.
    state.redrawTrigger

    // The Edit PDF Text tool needs the page's text runs, extracted once per page.
    LaunchedEffect(state.activeTool, state.currentPage, record.localId, state.bgBitmap) {
        val bmp = state.bgBitmap
        // Runs only for the Edit PDF Text tool on a PDF, once a bitmap is loaded, and only when
        // this page's runs are not already loaded.
        if (state.activeTool == DrawingTool.EDIT_PDF_TEXT && record.isPdf && bmp != null && state.pdfTextLoadedForPage != state.currentPage) {
            val page = state.currentPage
            val file = File(record.localFilePath ?: record.originalPath)
            // Runs come in PDF points; taps, cell colours and replacements use the page bitmap's pixels.
            val k = bmp.width.toFloat() / withContext(Dispatchers.IO) {
                // PdfRenderer counts pages from 0, while currentPage counts from 1.
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { r -> r.openPage(page - 1).use { it.width } } }
            }
            state.currentPdfTextItems = state.pdfEngine.extractPdfTextItemsAsync(file, page)
                .map { it.copy(x = it.x * k, y = it.y * k, width = it.width * k, height = it.height * k, fontHeight = it.fontHeight * k) }
            state.pdfTextLoadedForPage = page
        }
    }

    /** Uploads a newly stored photo when the drawing's project is in the cloud, then stores its URL. */
    fun uploadLater(file: File, setUrl: (String) -> Unit) {
        // The upload runs in the dialogs' coroutine scope. A null URL leaves the local path in
        // place; otherwise the URL is set and the page stored again.
        scope.launch {
            val url = model.uploadPhotoIfCloudConnected(record.projectId, file) ?: return@launch
            setUrl(url)
            state.storeActivePage()
        }
    }

    // ── Text ──
    val textCoords = state.pendingTextCoords
    if (textCoords != null) {
        // Closing clears the editing index as well, so the next text tap starts a new text instead
        // of editing.
        val close = { state.pendingTextCoords = null; state.editingTextIndex = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (state.editingTextIndex == null) "Add Text" else "Edit Text") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(value = state.textDialogInput, onValueChange = { state.textDialogInput = it }, label = { Text("Text") })
                    OptionRow(TextLayouts, state.textDialogLayout) { state.textDialogLayout = it }
                    // Font sizes compare as strings, so the chip matching the current size shows
                    // as active.
                    OptionRow(listOf(10, 12, 16, 20, 28, 40).map { it.toString() to "${it}pt" }, state.textFontSize.toString()) {
                        state.textFontSize = it.toInt()
                    }
                    // The colour edits the session's draw colour, so it carries over to the next
                    // thing drawn.
                    ColorField("Text colour", state.drawColorHex) { state.drawColorHex = it }
                    CheckRow("Border", state.textDialogHasBorder) { state.textDialogHasBorder = it }
                    // The background colour field shows only while the fill is on. Saving with
                    // fill off stores "transparent".
                    CheckRow("Fill background", state.textDialogFillBg) { state.textDialogFillBg = it }
                    if (state.textDialogFillBg) ColorField("Background", state.textDialogFillColorHex) { state.textDialogFillColorHex = it }
                }
            },
            confirmButton = {
                TextButton(enabled = state.textDialogInput.isNotBlank(), onClick = {
                    val isColumn = state.textDialogLayout == "column"
                    val bg = if (state.textDialogFillBg) state.textDialogFillColorHex else "transparent"
                    val rotation = if (isColumn) 0 else state.textDialogLayout.toIntOrNull() ?: 0
                    val layout = if (isColumn) "column" else "0"
                    state.pushUndoSnapshot()
                    val existing = state.editingTextIndex?.let { state.activePageAnnotations.texts.getOrNull(it) }
                    if (existing != null) {
                        // Editing changes the existing annotation in place. Its position, user id
                        // and any other fields not set here are kept.
                        existing.text = state.textDialogInput
                        existing.color = state.drawColorHex
                        existing.bgColor = bg
                        existing.hasBorder = state.textDialogHasBorder
                        existing.borderColor = state.drawColorHex
                        existing.fontSize = state.textFontSize
                        existing.rotation = rotation
                        existing.layout = layout
                    } else {
                        // A new text is placed at the tapped point, and the current user's id is
                        // attached.
                        state.activePageAnnotations.texts.add(
                            TextAnnotation(
                                x = textCoords.x, y = textCoords.y, text = state.textDialogInput,
                                color = state.drawColorHex, bgColor = bg, hasBorder = state.textDialogHasBorder,
                                borderColor = state.drawColorHex, fontSize = state.textFontSize,
                                rotation = rotation, layout = layout, userId = model.currentUser.id
                            )
                        )
                    }
                    state.storeActivePage()
                    close()
                }) { Text("Save Text") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Pin ──
    val pinPhotoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // An unreadable image is dropped without a message, and the caption typed for it is kept.
        val file = copyPickedImage(context, model, uri, "pin") ?: return@rememberLauncherForActivityResult
        val att = PinPhotoAttachment(url = file.absolutePath, localPath = file.absolutePath, caption = state.pinPhotoCaptionInput.trim())
        state.pinPhotoCaptionInput = ""
        val pin = state.editingPinIndex?.let { state.activePageAnnotations.pins.getOrNull(it) }
        // A pin being edited gets the photo right away, with its own undo step. A new pin queues
        // it in pendingNewPinPhotos until Save Pin.
        if (pin != null) {
            state.pushUndoSnapshot()
            pin.photos = (pin.photos ?: mutableListOf()).apply { add(att) }
            state.storeActivePage()
        } else {
            state.pendingNewPinPhotos = state.pendingNewPinPhotos + att
        }
        // The attachment starts with the local path as its URL. A successful upload replaces only
        // the URL; localPath stays.
        uploadLater(file) { att.url = it }
    }
    val pinCoords = state.pendingPinCoords
    if (pinCoords != null) {
        // Closing also empties the queued photos, so a dismissed new pin leaves none behind for
        // the next one.
        val close = { state.pendingPinCoords = null; state.editingPinIndex = null; state.pendingNewPinPhotos = emptyList() }
        val editingPin = state.editingPinIndex?.let { state.activePageAnnotations.pins.getOrNull(it) }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (editingPin == null) "Place Pin" else "Edit Pin") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Changing the base type recomputes the suggested name only for a new pin. An
                    // edited pin keeps its suggestion.
                    OutlinedTextField(
                        value = state.selectedPinBaseType,
                        onValueChange = {
                            state.selectedPinBaseType = it
                            if (editingPin == null) state.suggestedPinName = state.computeSuggestedPinName(it)
                        },
                        label = { Text("Base type") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = state.customPinNameInput,
                        onValueChange = { state.customPinNameInput = it },
                        label = { Text("Name") },
                        placeholder = { Text(state.suggestedPinName) },
                        singleLine = true
                    )
                    // A blank name falls back to this suggestion on save.
                    Text("Suggested: ${state.suggestedPinName}", fontSize = 12.sp)
                    ColorField("Pin colour", state.drawColorHex) { state.drawColorHex = it }
                    Text("Photos", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    if (editingPin != null) {
                        // toList takes a copy, so removing an attachment from within a row does
                        // not disturb this loop.
                        editingPin.photos?.toList()?.forEachIndexed { i, att -> PhotoAttachmentRow(state, att, editingPin, i)() }
                    } else {
                        state.pendingNewPinPhotos.forEachIndexed { i, att ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AsyncImage(model = state.resolveAttachmentModel(att), contentDescription = att.caption, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
                                // A blank caption shows as "Site Photo #" followed by the 1-based
                                // position.
                                Text(att.caption.ifBlank { "Site Photo #${i + 1}" }, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                                // Removes the queued photo by its index, building a new list so
                                // the state change recomposes.
                                TextButton(onClick = { state.pendingNewPinPhotos = state.pendingNewPinPhotos.filterIndexed { j, _ -> j != i } }) { Text("×") }
                            }
                        }
                    }
                    OutlinedTextField(value = state.pinPhotoCaptionInput, onValueChange = { state.pinPhotoCaptionInput = it }, label = { Text("Photo caption") }, singleLine = true)
                    TextButton(onClick = { pinPhotoPicker.launch("image/*") }) { Text("Add Photo") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = state.customPinNameInput.trim().ifBlank { state.suggestedPinName }
                    // "Standard Pin" is stored as "Pin", as computeSuggestedPinName reads it.
                    val baseType = state.selectedPinBaseType.trim().let { if (it == "Standard Pin" || it.isBlank()) "Pin" else it }
                    state.pushUndoSnapshot()
                    if (editingPin != null) {
                        // Editing a pin updates its name, base type and colour only. Its photos
                        // were already changed in place by the picker.
                        editingPin.type = name
                        editingPin.baseType = baseType
                        editingPin.color = state.drawColorHex
                    } else {
                        // With no queued photos the pin stores null, not an empty list.
                        state.activePageAnnotations.pins.add(
                            PinAnnotation(
                                x = pinCoords.x, y = pinCoords.y, type = name, baseType = baseType, color = state.drawColorHex,
                                photos = state.pendingNewPinPhotos.toMutableList().takeIf { it.isNotEmpty() },
                                userId = model.currentUser.id
                            )
                        )
                    }
                    state.storeActivePage()
                    close()
                }) { Text("Save Pin") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Pin photo viewer ──
    val viewing = state.viewingPinPhotoAttachment
    // Shown while an attachment is set for viewing. Both close paths clear it.
    if (viewing != null) {
        AlertDialog(
            onDismissRequest = { state.viewingPinPhotoAttachment = null },
            title = { Text(viewing.caption.ifBlank { "Photo" }) },
            text = { AsyncImage(model = state.resolveAttachmentModel(viewing), contentDescription = viewing.caption, modifier = Modifier.fillMaxWidth().height(320.dp), contentScale = ContentScale.Fit) },
            confirmButton = { TextButton(onClick = { state.viewingPinPhotoAttachment = null }) { Text("Close") } }
        )
    }

    // ── Photo ──
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) state.pendingPhotoUri = uri
    }
    val photoCoords = state.pendingPhotoCoords
    if (photoCoords != null) {
        // Closing clears the picked image too, so it is not offered to the next photo.
        val close = { state.pendingPhotoCoords = null; state.editingPhotoIndex = null; state.pendingPhotoUri = null }
        val editingPhoto = state.editingPhotoIndex?.let { state.activePageAnnotations.photos.getOrNull(it) }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (editingPhoto == null) "Add Photo" else "Edit Photo") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The preview appears once an image is picked, or always when editing an
                    // existing photo.
                    if (state.pendingPhotoUri != null || editingPhoto != null) {
                        AsyncImage(
                            model = state.resolvePhotoModel(editingPhoto, state.pendingPhotoUri),
                            contentDescription = "Photo preview",
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    TextButton(onClick = { photoPicker.launch("image/*") }) { Text("Choose Image") }
                    OutlinedTextField(value = state.photoCaptionInput, onValueChange = { state.photoCaptionInput = it }, label = { Text("Caption") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = state.pendingPhotoUri != null || editingPhoto != null, onClick = {
                    val file = state.pendingPhotoUri?.let { copyPickedImage(context, model, it, "photo") }
                    state.pushUndoSnapshot()
                    val target = if (editingPhoto != null) {
                        // Editing always updates the caption. The image changes only if a new one
                        // was picked.
                        editingPhoto.caption = state.photoCaptionInput.trim()
                        editingPhoto
                    } else {
                        PhotoAnnotation(x = photoCoords.x, y = photoCoords.y, caption = state.photoCaptionInput.trim(), userId = model.currentUser.id)
                            .also { state.activePageAnnotations.photos.add(it) }
                    }
                    if (file != null) {
                        // The copy happens at save, not at pick. If a copy fails, file is null and
                        // an existing photo keeps its old image.
                        target.url = file.absolutePath
                        target.localPath = file.absolutePath
                    }
                    state.storeActivePage()
                    if (file != null) uploadLater(file) { target.url = it }
                    close()
                }) { Text("Save Photo") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Shape properties ──
    val shapeIdx = state.editingShapeIndex
    // Shown while editingShapeIndex is set. Apply reads the shape by that index again and does
    // nothing if it is no longer there.
    if (shapeIdx != null) {
        val close = { state.editingShapeIndex = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Shape Properties") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(value = state.shapeDialogName, onValueChange = { state.shapeDialogName = it }, label = { Text("Name") }, singleLine = true)
                    CheckRow("Show label", state.shapeDialogShowLabel) { state.shapeDialogShowLabel = it }
                    CheckRow("Border", state.shapeDialogHasBorder) { state.shapeDialogHasBorder = it }
                    ColorField("Border colour", state.shapeDialogBorderColor) { state.shapeDialogBorderColor = it }
                    // Widths compare through their string form, for example "3.0", matching the
                    // option values built from PresetWidths.
                    OptionRow(PresetWidths.map { it.toString() to "${it.toInt()} px" }, state.shapeDialogLineWidth.toString()) {
                        state.shapeDialogLineWidth = it.toFloat()
                    }
                    CheckRow("Fill", state.shapeDialogFillEnabled) { state.shapeDialogFillEnabled = it }
                    if (state.shapeDialogFillEnabled) ColorField("Fill colour", state.shapeDialogFillColor) { state.shapeDialogFillColor = it }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val sh = state.activePageAnnotations.shapes.getOrNull(shapeIdx)
                    if (sh != null) {
                        state.pushUndoSnapshot()
                        sh.name = state.shapeDialogName.trim()
                        sh.showLabel = state.shapeDialogShowLabel
                        sh.color = state.shapeDialogBorderColor
                        // A shape without a border is stored with width 0, which the engine draws
                        // as fill only.
                        sh.lineWidth = if (state.shapeDialogHasBorder) state.shapeDialogLineWidth else 0f
                        sh.fill = state.shapeDialogFillEnabled
                        // Turning fill off keeps the old fill colour, so turning it back on
                        // restores it.
                        sh.fillColor = if (state.shapeDialogFillEnabled) state.shapeDialogFillColor else sh.fillColor
                        state.storeActivePage()
                    }
                    close()
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Group edit ──
    if (state.showGroupEditDialog) {
        // Applies one colour and one width to the whole effective selection.
        val close = { state.showGroupEditDialog = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Edit Group") },
            text = {
                Column {
                    ColorField("Colour", state.groupEditColor) { state.groupEditColor = it }
                    OptionRow(PresetWidths.map { it.toString() to "${it.toInt()} px" }, state.groupEditLineWidth.toString()) {
                        state.groupEditLineWidth = it.toFloat()
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val refs = state.getEffectiveSelectedElements()
                    if (refs.isNotEmpty()) {
                        state.pushUndoSnapshot()
                        // Shapes get the colour and width; pins get the colour; texts get the
                        // colour as both text and border colour. Photos are left unchanged.
                        refs.forEach { ref ->
                            when (ref.type) {
                                "shape" -> state.activePageAnnotations.shapes.getOrNull(ref.index)?.let {
                                    it.color = state.groupEditColor
                                    it.lineWidth = state.groupEditLineWidth
                                }
                                "pin" -> state.activePageAnnotations.pins.getOrNull(ref.index)?.color = state.groupEditColor
                                "text" -> state.activePageAnnotations.texts.getOrNull(ref.index)?.let {
                                    it.color = state.groupEditColor
                                    it.borderColor = state.groupEditColor
                                }
                            }
                        }
                        state.storeActivePage()
                    }
                    close()
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Replace PDF text ──
    val pdfItem = state.activeEditPdfTextItem
    if (pdfItem != null) {
        val close = { state.activeEditPdfTextItem = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Replace PDF Text") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Shows the run's original string, so the user can check which text is being
                    // replaced.
                    Text("Original: ${pdfItem.str}", fontSize = 12.sp)
                    OutlinedTextField(value = state.replaceTextInput, onValueChange = { state.replaceTextInput = it }, label = { Text("Replacement") })
                    OptionRow(listOf(8, 10, 12, 14, 18, 24).map { it.toString() to "${it}pt" }, state.replaceFontSize.toString()) {
                        state.replaceFontSize = it.toInt()
                    }
                    OptionRow(listOf("normal" to "Normal", "bold" to "Bold"), state.replaceFontWeight) { state.replaceFontWeight = it }
                    OptionRow(TextLayouts, state.replaceOrientation) { state.replaceOrientation = it }
                    ColorField("Text colour", state.replaceTextColorHex) { state.replaceTextColorHex = it }
                    CheckRow("Transparent background", state.replaceBgTransparent) { state.replaceBgTransparent = it }
                    if (!state.replaceBgTransparent) ColorField("Background", state.replaceBgColorHex) { state.replaceBgColorHex = it }
                    CheckRow("Border", state.replaceHasBorder) { state.replaceHasBorder = it }
                    if (state.replaceHasBorder) ColorField("Border colour", state.replaceBorderColorHex) { state.replaceBorderColorHex = it }
                }
            },
            confirmButton = {
                TextButton(enabled = state.replaceTextInput.isNotBlank(), onClick = {
                    val props = pdfItem.cellProps
                    val isColumn = state.replaceOrientation == "column"
                    // The replacement sits on the run's baseline origin; its box comes from the
                    // detected cell, in the run's local coordinates.
                    val replacement = TextAnnotation(
                        x = pdfItem.x, y = pdfItem.y, text = state.replaceTextInput,
                        color = state.replaceTextColorHex,
                        bgColor = if (state.replaceBgTransparent) "transparent" else state.replaceBgColorHex,
                        hasBorder = state.replaceHasBorder, borderColor = state.replaceBorderColorHex,
                        borderWidth = props?.borderWidth ?: 3f,
                        fontSize = state.replaceFontSize, fontWeight = state.replaceFontWeight,
                        rotation = if (isColumn) pdfItem.angleDeg else state.replaceOrientation.toIntOrNull() ?: pdfItem.angleDeg,
                        origRotation = pdfItem.origRotation,
                        layout = if (isColumn) "column" else "0",
                        isPdfReplacement = true,
                        origWidth = pdfItem.width,
                        boxLeft = props?.offsetX ?: -8f,
                        boxRight = props?.offsetW ?: (pdfItem.width + 8f),
                        boxTop = props?.offsetY ?: (-pdfItem.fontHeight - 5f),
                        boxBottom = props?.offsetH ?: 5f,
                        userId = model.currentUser.id
                    )
                    state.pushUndoSnapshot()
                    val existingIdx = pdfItem.isExistingAnnotationIndex
                    val existing = existingIdx?.let { state.activePageAnnotations.texts.getOrNull(it) }
                    if (existingIdx != null && existing != null) {
                        // Replacing keeps the group id and author of the existing annotation.
                        // Every other field comes from the dialog.
                        state.activePageAnnotations.texts[existingIdx] = replacement.copy(groupId = existing.groupId, userId = existing.userId)
                    } else {
                        // A first replacement is added as a new text annotation, flagged
                        // isPdfReplacement, so a later tap reopens it.
                        state.activePageAnnotations.texts.add(replacement)
                    }
                    state.storeActivePage()
                    close()
                }) { Text("Replace") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // ── Ruler calibration ──
    val calibrationPx = state.pendingCalibrationPxDist
    if (calibrationPx != null) {
        val close = { state.pendingCalibrationPxDist = null }
        // A comma counts as a decimal point, so "2,5" reads as 2.5. Input that is not a number
        // leaves Set Scale disabled.
        val meters = state.calibrationMetersInput.replace(',', '.').toDoubleOrNull()
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Calibrate Scale") },
            text = {
                Column {
                    // The measured length is shown with one decimal, in the default locale.
                    Text("The drawn line is ${"%.1f".format(calibrationPx.toDouble())} px long. How long is it in reality?")
                    OutlinedTextField(value = state.calibrationMetersInput, onValueChange = { state.calibrationMetersInput = it }, label = { Text("Length (m)") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = meters != null && meters > 0, onClick = {
                    // scaleRatio is page units per metre, as the ruler labels divide by it.
                    val ratio = calibrationPx.toDouble() / meters!!
                    state.scaleRatio = ratio
                    model.saveScaleRatio(record, ratio)
                    state.isCalibratingScale = false
                    state.redrawTrigger++
                    close()
                }) { Text("Set Scale") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }
}
