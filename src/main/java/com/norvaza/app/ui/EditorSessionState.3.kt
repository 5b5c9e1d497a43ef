/*
 * Keeps an editor session's live state in Compose snapshot holders, so UI that reads any field
 * recomposes when it changes: per-page annotations, dialog inputs and a bounded undo/redo history.
 * The history stores deep copies of activePageAnnotations, and pushUndoSnapshot must run after
 * each edit so the top of the undo stack always equals the current state, which performUndo
 * depends on. Undo and redo each write a fresh copy back into allPagesAnnotations for currentPage,
 * clear the selection and bump redrawTrigger. screenToCanvasCoords inverts the view transform so
 * touch points land in bitmap coordinates.
 */
package com.norvaza.app.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinPhotoAttachment
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/** Holds the live mutable state of an editor session. */
internal class EditorSessionState(private val viewModel: BlueprintViewModel) {

    // ── Per-page annotation storage ───────────────────────────────────────────
    // allPagesAnnotations: snapshot map keyed by page index.
    val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()

    // ── Undo / Redo snapshot stacks ───────────────────────────────────────────
    private val undoStack = mutableStateListOf<PageAnnotations>()
    /**
     * Filled only by performUndo and emptied by every pushUndoSnapshot, so a new edit discards any
     * undone history.
     */
    private val redoStack = mutableStateListOf<PageAnnotations>()

    // ── Auto-naming state ─────────────────────────────────────────────────────
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")

    /** Photos queued for a pin that doesn't exist in the list yet. */
    var pendingNewPinPhotos by mutableStateOf<List<PinPhotoAttachment>>(emptyList())

    // ── Text dialog state ─────────────────────────────────────────────────────
    var pendingTextCoords by mutableStateOf<Offset?>(null)
    var editingTextIndex by mutableStateOf<Int?>(null)
    var textDialogInput by mutableStateOf("")
    var textDialogLayout by mutableStateOf("Horizontal")
    var textDialogHasBorder by mutableStateOf(true)
    var textDialogFillBg by mutableStateOf(true)
    var textDialogFillColorHex by mutableStateOf("#FFFFFFFF")

    // ── Edit PDF Text dialog state ────────────────────────────────────────────
    var activeEditPdfTextItem by mutableStateOf<PdfTextItem?>(null)
    var replaceTextInput by mutableStateOf("")
    /**
     * The int-specialised state holder stores the size without boxing.
     */
    var replaceFontSize by mutableIntStateOf(10)
    var replaceFontWeight by mutableStateOf("Normal")
    var replaceTextColorHex by mutableStateOf("#FF000000")
    var replaceBgTransparent by mutableStateOf(false)
    var replaceBgColorHex by mutableStateOf("#FFFFFFFF")
    var replaceHasBorder by mutableStateOf(false)
    var replaceBorderColorHex by mutableStateOf("#FF000000")
    var replaceOrientation by mutableStateOf("Horizontal")

    // ── Calibration state ─────────────────────────────────────────────────────
    var pendingCalibrationPxDist by mutableStateOf<Double?>(null)
    var calibrationMetersInput by mutableStateOf("")

    // ── Photo dialog state ────────────────────────────────────────────────────
    var pendingPhotoCoords by mutableStateOf<Offset?>(null)
    var pendingPhotoUri by mutableStateOf<Uri?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<PhotoAnnotation?>(null)

    // ── Pin photo state ───────────────────────────────────────────────────────
    var pinPhotosDialogIndex by mutableStateOf<Int?>(null)          // viewing all photos for a pin
    var viewingPinPhotoAttachment by mutableStateOf<PinPhotoAttachment?>(null)  // full-screen photo view
    var pinPhotoCaptionInput by mutableStateOf("")                  // caption being added for new photo
    var pendingPinCameraFile by mutableStateOf<File?>(null)         // camera intent temp file

    // ── Save As dialog state ──────────────────────────────────────────────────
    var showSaveAsDialog by mutableStateOf(false)
    var saveAsNameInput by mutableStateOf("")

    // ── Undo / Redo operations ────────────────────────────────────────────────
    fun pushUndoSnapshot() {
        // A deep copy keeps later edits to activePageAnnotations from altering the stored
        // snapshot.
        undoStack.add(activePageAnnotations.deepCopy())
        // Keep at most 50 snapshots; drop the oldest.
        if (undoStack.size > 50) {
            // With 51 entries the oldest is dropped, leaving 50, so the earliest state becomes
            // unreachable.
            undoStack.removeAt(0)
        }
        redoStack.clear()
        // The map gets its own copy, so the map and the stack never share one object.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    }

    fun performUndo() {
        // The top of the undo stack is the current state, so at least two entries are needed.
        if (undoStack.size <= 1) return
        // With stack [A, B, C] and C current, C moves to redo and a copy of B becomes active,
        // leaving [A, B]; a stack of just [A] does nothing, so the first state is never undone.
        val current = undoStack.removeAt(undoStack.lastIndex)
        redoStack.add(current)
        activePageAnnotations = undoStack.last().deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        selectedElement = null
        redrawTrigger++
    }

    fun performRedo() {
        if (redoStack.isEmpty()) return
        val next = redoStack.removeAt(redoStack.lastIndex)
        // Pushing the entry back keeps the rule that the undo top equals the current state.
        undoStack.add(next)
        activePageAnnotations = next.deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        selectedElement = null
        redrawTrigger++
    }

    // ── Coordinate mapping ────────────────────────────────────────────────────
    /** Maps a screen point to bitmap coordinates, undoing pan, zoom, rotation and mirroring. */
    fun screenToCanvasCoords(screenPt: Offset): Offset {
        // Example: a 1000x800 viewport with no pan, zoom 2, rotation 0 and no mirroring maps
        // screen (600, 400) to dx 50, dy 0, giving (500, 300) on a 900x600 bitmap.
        val centerX = viewportSize.width / 2f + panOffsetX
        val centerY = viewportSize.height / 2f + panOffsetY
        val dx = (screenPt.x - centerX) / zoomScale
        val dy = (screenPt.y - centerY) / zoomScale
        // Rotating by the negated angle reverses the on-screen rotation, and it must follow
        // removal of pan and zoom.
        val rad = (-rotationAngle * Math.PI / 180.0).toFloat()
        val rx = cos(rad) * dx - sin(rad) * dy
        val ry = sin(rad) * dx + cos(rad) * dy
        // Mirroring is undone after rotation and flips only the x axis.
        val mx = if (mirrorHorizontal) -rx else rx
        val my = ry
        // Without bgBitmap a 900x600 size is assumed, so coordinates are still centred on that
        // area.
        val bmpW = bgBitmap?.width?.toFloat() ?: 900f
        val bmpH = bgBitmap?.height?.toFloat() ?: 600f
        return Offset(bmpW / 2f + mx, bmpH / 2f + my)
    }
}
