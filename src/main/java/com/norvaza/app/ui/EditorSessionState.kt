/*
 * Holds the whole UI state of one blueprint editor session as Compose snapshot state, so writing a
 * field recomposes whatever read it. An instance is built from the PDF engine, a base URL and seed
 * values for annotations, scale ratio and save-as name. Every other field starts at a fixed
 * default. Fields are grouped by concern: rendered page, per-page annotations with undo and redo
 * lists, viewport transform, tool settings, selection, and the inputs of each dialog. The
 * operations on the current page's annotations follow the fields, one concern after another.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinPhotoAttachment
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import java.util.LinkedHashSet
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Internal, so the editor's composables in this module can use it; pdfEngine and baseUrl stay
 * fixed for the session, while the other constructor arguments are read once to seed state.
 */
internal class EditorSessionState(
    val pdfEngine: BlueprintPdfEngine,
    val baseUrl: String,
    initialAnnotations: Map<Int, PageAnnotations>,
    initialScaleRatio: Double?,
    initialSaveAsName: String,
    initialPageAnnotations: PageAnnotations? = null,
    initialTool: DrawingTool = DrawingTool.PAN,
    initialManipMode: SelectionManipMode = SelectionManipMode.MOVE,
) {
    // ─── Engine ───
    var bgBitmap by mutableStateOf<Bitmap?>(null)
    var displayBitmap by mutableStateOf<Bitmap?>(null)
    /**
     * Pages count from 1 here: currentPage and totalPages both start at 1, so a one-page view is
     * valid before anything loads.
     */
    var currentPage by mutableIntStateOf(1)
    var totalPages by mutableIntStateOf(1)
    var currentPdfTextItems by mutableStateOf<List<PdfTextItem>>(emptyList())
    /**
     * Starts at -1, which never equals the starting currentPage of 1, so comparing the two shows
     * page 1's text as not yet loaded.
     */
    var pdfTextLoadedForPage by mutableIntStateOf(-1)
    var viewportSize by mutableStateOf(IntSize.Zero)

    // ─── Annotations State ───
    /**
     * Per-page annotations keyed by page number; being a snapshot map, Compose readers recompose
     * when an entry is replaced.
     */
    val allPagesAnnotations = mutableStateMapOf<Int, PageAnnotations>().apply { putAll(initialAnnotations) }
    /**
     * A given initialPageAnnotations wins; otherwise the page is a deep copy of
     * allPagesAnnotations[currentPage], or empty when that page has none.
     */
    var activePageAnnotations by mutableStateOf(
        initialPageAnnotations ?: allPagesAnnotations[currentPage]?.deepCopy() ?: PageAnnotations()
    )
    /**
     * Writing any new value invalidates every scope that read it, whether or not any annotation
     * reference changed.
     */
    var redrawTrigger by mutableIntStateOf(0)
    /**
     * Both stacks are snapshot lists of whole PageAnnotations values, so any push or pop is
     * observed by readers of the list.
     */
    val undoStack = mutableStateListOf<PageAnnotations>()
    /**
     * Filled only by performUndo and emptied by every pushUndoSnapshot, so a new edit discards any
     * undone history.
     */
    val redoStack = mutableStateListOf<PageAnnotations>()

    /** The page shown, as "currentPage / totalPages". */
    val pageLabel: String get() = "$currentPage / $totalPages"


    // ─── Viewport & Rendering Transform ───
    var zoomScale by mutableFloatStateOf(1.0f)
    /**
     * Float fields use mutableFloatStateOf and Int fields use mutableIntStateOf, which store
     * primitives without boxing on each write.
     */
    var initialFitScale by mutableFloatStateOf(1.0f)
    /**
     * The pan is split into X and Y floats rather than one Offset. Changing one axis only
     * recomposes readers of that axis.
     */
    var panOffsetX by mutableFloatStateOf(0f)
    var panOffsetY by mutableFloatStateOf(0f)
    /**
     * An integer state starting at 0. No range is enforced, so callers handle wrap-around.
     */
    var rotationAngle by mutableIntStateOf(0)
    var mirrorHorizontal by mutableStateOf(false)
    var isFocusMode by mutableStateOf(false)


    // ─── Tool & Drawing Settings ───
    var activeTool by mutableStateOf(initialTool)
    /**
     * Colors are kept as hex strings; the shape and text dialog defaults below repeat this color,
     * the fill color and the 3f width, so a fresh dialog matches the default tool settings.
     */
    var drawColorHex by mutableStateOf("#ff3b30")
    var fillShape by mutableStateOf(false)
    var lineWidthPx by mutableFloatStateOf(3f)

    var selectedPinBaseType by mutableStateOf("Standard Pin")
    var triangleOrientation by mutableStateOf("0")
    var continuousLineMode by mutableStateOf(false)
    /**
     * Null means no previous line end is held, for example before the first segment of a
     * continuous line.
     */
    var lastLineEnd by mutableStateOf<Offset?>(null)

    // Measurement properties
    var rulerTotalMeters by mutableStateOf(0.0)
    /**
     * Seeded from initialScaleRatio and left null when none was given, so readers must handle an
     * unset scale.
     */
    var scaleRatio by mutableStateOf(initialScaleRatio)
    var isCalibratingScale by mutableStateOf(false)
    
    // Text properties
    var textFontSize by mutableIntStateOf(16)
    var textLayoutMode by mutableStateOf("0")
    var textHasBorder by mutableStateOf(true)
    var textFillColorHex by mutableStateOf("#fef08a")

    // Interactable & Marquee states
    /**
     * The single selection. It sits next to a separate set for multi-selection, and this class
     * keeps no rule tying the two together.
     */
    var selectedElement by mutableStateOf<SelectedElementRef?>(null)
    /**
     * The set is replaced as a whole. To add an element, assign a new set such as
     * `multiSelectedElements + ref`, because structural equality on the new set is what triggers
     * recomposition.
     */
    var multiSelectedElements by mutableStateOf<Set<SelectedElementRef>>(emptySet())
    /**
     * Start and current points are separate nullable fields, and nothing here keeps them both set
     * or both null.
     */
    var marqueeStartPt by mutableStateOf<Offset?>(null)
    var marqueeCurrentPt by mutableStateOf<Offset?>(null)

    // Live group rotation angle in degrees
    var groupLiveRotationDeg by mutableFloatStateOf(0f)

    // Selection manipulator mode
    var selectionManipMode by mutableStateOf(initialManipMode)
    /**
     * Angle snapping is the one tool option that starts enabled.
     */
    var angleSnapEnabled by mutableStateOf(true)
    var smartAlignmentGuide by mutableStateOf<SmartAlignmentGuide?>(null)

    // Snapping & Loupe State
    var activeSealSnapPoint by mutableStateOf<Offset?>(null)
    /**
     * The loupe keeps a screen point and a canvas point as two separate nullable states, so either
     * can be null independently.
     */
    var loupeScreenPt by mutableStateOf<Offset?>(null)
    var loupeCanvasPt by mutableStateOf<Offset?>(null)

    // Active Shape being drawn in current press
    var inProgressShape by mutableStateOf<ShapeAnnotation?>(null)

    // Highlight filters
    var highlightUserId by mutableStateOf<Int?>(null)

    // Panel visibility
    var showHistoryPanel by mutableStateOf(false)
    var showHamburgerMenu by mutableStateOf(false)
    var showNewBlueprintDialog by mutableStateOf(false)
    var newBlueprintNameInput by mutableStateOf("")
    var showOpenBlueprintDialog by mutableStateOf(false)
    
    // Bottom floating settings toolbar state
    var showBottomToolsMenu by mutableStateOf(false)
    var bottomColorMenuExpanded by mutableStateOf(false)
    var bottomWidthMenuExpanded by mutableStateOf(false)
    var bottomPinMenuExpanded by mutableStateOf(false)
    var bottomFontSizeMenuExpanded by mutableStateOf(false)


    // ─── Shape Properties Dialog ───
    /**
     * Null means the shape dialog is not editing an existing shape. A non-null value is stored as
     * given and not range-checked against the page's shapes.
     */
    var editingShapeIndex by mutableStateOf<Int?>(null)
    var shapeDialogName by mutableStateOf("")
    var shapeDialogBorderColor by mutableStateOf("#ff3b30")
    var shapeDialogLineWidth by mutableFloatStateOf(3f)
    var shapeDialogHasBorder by mutableStateOf(true)
    var shapeDialogFillEnabled by mutableStateOf(false)
    var shapeDialogFillColor by mutableStateOf("#fef08a")
    var shapeDialogShowLabel by mutableStateOf(true)
    /**
     * Starts true, so shape properties are prompted for on creation until it is turned off.
     */
    var promptShapePropsOnCreate by mutableStateOf(true)
    var showGroupEditDialog by mutableStateOf(false)
    var groupEditColor by mutableStateOf("#ff3b30")
    var groupEditLineWidth by mutableFloatStateOf(3f)

    /**
     * Null when no pin placement is waiting for confirmation.
     */
    var pendingPinCoords by mutableStateOf<Offset?>(null)
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")
    /**
     * Photos queued for a pin that doesn't exist in the list yet. Starts as an empty list rather
     * than null, so it can be read without a null check.
     */
    var pendingNewPinPhotos by mutableStateOf<List<PinPhotoAttachment>>(emptyList())

    // ─── Text Dialog Parameters ───
    var pendingTextCoords by mutableStateOf<Offset?>(null)
    var editingTextIndex by mutableStateOf<Int?>(null)
    var textDialogInput by mutableStateOf("")
    var textDialogLayout by mutableStateOf("0")
    var textDialogHasBorder by mutableStateOf(true)
    var textDialogFillBg by mutableStateOf(false)
    var textDialogFillColorHex by mutableStateOf("#fef08a")

    // ─── Replace PDF Text Parameters ───
    var activeEditPdfTextItem by mutableStateOf<PdfTextItem?>(null)
    var replaceTextInput by mutableStateOf("")
    /**
     * The int-specialised state holder stores the size without boxing.
     */
    var replaceFontSize by mutableIntStateOf(12)
    var replaceFontWeight by mutableStateOf("normal")
    var replaceTextColorHex by mutableStateOf("#0000cc")
    var replaceBgTransparent by mutableStateOf(true)
    var replaceBgColorHex by mutableStateOf("#ffffff")
    var replaceHasBorder by mutableStateOf(true)
    var replaceBorderColorHex by mutableStateOf("#0000cc")
    var replaceOrientation by mutableStateOf("0")

    // ─── Ruler calibration dialog state ───
    var pendingCalibrationPxDist by mutableStateOf<Float?>(null)
    /**
     * Kept as raw input text starting at "1.0"; being a String, it must be parsed before use, and
     * parsing can fail.
     */
    var calibrationMetersInput by mutableStateOf("1.0")
    
    // ─── Photo annotation dialog state ───
    var pendingPhotoCoords by mutableStateOf<Offset?>(null)
    var pendingPhotoUri by mutableStateOf<Uri?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<PhotoAnnotation?>(null)
    var pinPhotosDialogIndex by mutableStateOf<Int?>(null)          // viewing all photos for a pin
    var viewingPinPhotoAttachment by mutableStateOf<PinPhotoAttachment?>(null)  // full-screen photo view
    var pinPhotoCaptionInput by mutableStateOf("")                  // caption being added for new photo
    var pendingPinCameraFile by mutableStateOf<File?>(null)         // camera intent temp file
    // ─── Save As Dialog ───
    var showSaveAsDialog by mutableStateOf(false)
    /**
     * Seeded once from initialSaveAsName; later edits change only this field.
     */
    var saveAsNameInput by mutableStateOf(initialSaveAsName)

    /*
     * Keeps an editor session's live state in Compose snapshot holders, so UI that reads any field
     * recomposes when it changes: per-page annotations, dialog inputs and a bounded undo/redo history.
     * The history stores deep copies of activePageAnnotations, and pushUndoSnapshot must run before
     * each edit so the top of the undo stack is the state that edit replaced, which performUndo
     * restores. Undo and redo each write a fresh copy back into allPagesAnnotations for currentPage,
     * clear the selection and bump redrawTrigger. screenToCanvasCoords inverts the view transform so
     * touch points land in bitmap coordinates.
     */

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
        // The top of the undo stack is the state before the last edit, so one entry is enough.
        if (undoStack.isEmpty()) return
        // With stack [A, B] and C current, C moves to redo and a copy of B becomes active,
        // leaving [A].
        val previous = undoStack.removeAt(undoStack.lastIndex)
        redoStack.add(activePageAnnotations.deepCopy())
        activePageAnnotations = previous.deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        selectedElement = null
        redrawTrigger++
    }

    fun performRedo() {
        if (redoStack.isEmpty()) return
        val next = redoStack.removeAt(redoStack.lastIndex)
        // The current state goes back onto the undo stack, so undo returns to it.
        undoStack.add(activePageAnnotations.deepCopy())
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

    /*
     * Computes padded hit bounds and geometry records for annotations on the active page, finds other
     * elements of the same kind, and snaps rotation angles toward multiples of 45°. Each element is
     * addressed by a SelectedElementRef: a type string plus an index into the matching
     * activePageAnnotations list. An index out of range gives null or an empty result rather than
     * throwing. getElementGeometry handles shapes through getShapeGeometry and the other kinds through
     * BlueprintPdfEngine bounds, and getAllSameTypeGeometries matches elements by the kindKey those
     * records carry.
     */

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


    /*
     * Holds the editor's element-selection and snapping helpers, which work over the pins, texts,
     * shapes and photos of activePageAnnotations and refer to each element by a SelectedElementRef of
     * a type string and a list index. Alignment snapping picks an anchor line from precomputed
     * ElementGeometry centers, while the traversal helpers walk those lists backwards to step to the
     * previous element of the same kind. The grouping helpers turn one ref into its logical unit (an
     * explicit group or a chain of connected line shapes). The effective selection builds on them and
     * prefers the multi-selection over the single selectedElement.
     */

    /**
     * Returns the anchor element to snap to plus every element on the same axis line, or null when
     * nothing lies within maxTol. When isHorizontal is true it compares centerY values, because
     * the elements share a horizontal line; otherwise it compares centerX.
     */
    fun findBestAxisAlignment(
        targetCx: Float,
        targetCy: Float,
        candidates: List<ElementGeometry>,
        isHorizontal: Boolean,
        maxTol: Float
    ): Pair<ElementGeometry, List<ElementGeometry>>? {
        // Non-finite target coordinates or an empty list end the search at once, so hypot and abs
        // below never see NaN targets.
        if (!targetCx.isFinite() || !targetCy.isFinite() || candidates.isEmpty()) return null
        
        // Candidates within the given tolerance on the respective axis
        val lineCandidates = candidates.filter { other ->
            if (!other.centerX.isFinite() || !other.centerY.isFinite()) return@filter false
            val axisDiff = if (isHorizontal) abs(other.centerY - targetCy) else abs(other.centerX - targetCx)
            axisDiff <= maxTol
        }
        if (lineCandidates.isEmpty()) return null
        
        // Count how many elements are on the exact same strict axis line (to prioritize multi-point lines!)
        fun getLineCount(target: ElementGeometry): Int {
            // Counts over all candidates, not just those within tolerance, and the element itself
            // is included, so a count of 2 means one other element shares its line within 3.5.
            return candidates.count { other ->
                val axisDiff = if (isHorizontal) abs(other.centerY - target.centerY) else abs(other.centerX - target.centerX)
                axisDiff <= 3.5f
            }
        }
        
        // Score each line candidate: Strongly favor strict lines with >= 2 elements to perfectly align multiple parallel pins/texts!
        fun score(a: ElementGeometry): Double {
            val lineCount = getLineCount(a)
            val axDiff = if (isHorizontal) abs(a.centerY - targetCy).toDouble() else abs(a.centerX - targetCx).toDouble()
            val totalDist = hypot((a.centerX - targetCx).toDouble(), (a.centerY - targetCy).toDouble())
            // Bonus for lines that already hold multiple elements
            val lineCountBonus = if (lineCount >= 2) 5.0 + (lineCount.coerceAtMost(10) * 0.25) else 0.0
            // The axis offset dominates, and total distance only breaks ties. Example: a candidate
            // 2 units off whose line holds 3 elements gets bonus 5 + 0.75 = 5.75 and scores about
            // (2 - 5.75) * 1000 = -3750. That beats a lone candidate exactly on the axis, which
            // scores about 0. The bonus is capped at 7.5 by coerceAtMost(10).
            return (axDiff - lineCountBonus) * 1000.0 + totalDist * 0.001
        }
        
        // The lowest score wins, so a populated line within maxTol is preferred to a closer empty
        // one.
        val closestInLine = lineCandidates.minByOrNull { score(it) } ?: return null
        
        // Find all elements sharing the strict exact line (within 3.5f tolerance)
        val linePeers = candidates.filter { other ->
            val axisDiff = if (isHorizontal) abs(other.centerY - closestInLine.centerY) else abs(other.centerX - closestInLine.centerX)
            axisDiff <= 3.5f
        }
        
        // Prioritize the element closest to the target point as the primary snapping anchor for X or Y alignment
        val primaryAnchor = linePeers.minByOrNull { 
            hypot((it.centerX - targetCx).toDouble(), (it.centerY - targetCy).toDouble())
        } ?: closestInLine
        
        return Pair(primaryAnchor, linePeers)
    }

    /**
     * Finds the previous element of the same kind, first by index order and then, if that fails,
     * by spatial proximity.
     */
    fun findPreviousSameTypeGeometry(currentRef: SelectedElementRef?, kindKeyOverride: String? = null): ElementGeometry? {
        // The override takes priority over the current element's kindKey, and the method returns
        // null when neither yields a kind.
        val targetKind = kindKeyOverride ?: currentRef?.let { getElementGeometry(it)?.kindKey } ?: return null
        val currentGeo = currentRef?.let { getElementGeometry(it) }
        
        val previousByIndex = when {
            targetKind.startsWith("shape:") -> {
                val sT = targetKind.removePrefix("shape:")
                // The search starts just before the current shape only when the current ref is
                // itself a shape. Otherwise it starts from the end of the list. At index 0 the
                // range is empty and the spatial fallback runs.
                val startIdx = if (currentRef?.type == "shape") currentRef.index - 1 else activePageAnnotations.shapes.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val sh = activePageAnnotations.shapes.getOrNull(i)
                    if (sh != null && sh.type == sT) {
                        found = getShapeGeometry(sh, i)
                        break
                    }
                }
                found
            }
            targetKind.startsWith("pin:") -> {
                val tB = targetKind.removePrefix("pin:")
                val startIdx = if (currentRef?.type == "pin") currentRef.index - 1 else activePageAnnotations.pins.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val p = activePageAnnotations.pins.getOrNull(i)
                    if (p != null && p.baseType == tB) {
                        found = getElementGeometry(SelectedElementRef("pin", i))
                        break
                    }
                }
                // If no earlier pin has the same baseType, the first pin at or below startIdx is
                // taken regardless of its type.
                if (found == null) {
                    for (i in startIdx downTo 0) {
                        if (i in activePageAnnotations.pins.indices) {
                            found = getElementGeometry(SelectedElementRef("pin", i))
                            break
                        }
                    }
                }
                found
            }
            targetKind == "text" -> {
                val startIdx = if (currentRef?.type == "text") currentRef.index - 1 else activePageAnnotations.texts.lastIndex
                // Texts and photos are not matched by subtype, so only the single immediately
                // preceding index is tried.
                if (startIdx in activePageAnnotations.texts.indices) getElementGeometry(SelectedElementRef("text", startIdx)) else null
            }
            targetKind == "photo" -> {
                val startIdx = if (currentRef?.type == "photo") currentRef.index - 1 else activePageAnnotations.photos.lastIndex
                if (startIdx in activePageAnnotations.photos.indices) getElementGeometry(SelectedElementRef("photo", startIdx)) else null
            }
            else -> null
        }
        if (previousByIndex != null) return previousByIndex
        
        // Fallback: spatially find the closest same-type item anywhere
        val candidates = getAllSameTypeGeometries(currentRef, targetKind)
        if (candidates.isEmpty()) return null
        
        // With a current position the nearest center wins; without one the last candidate is used.
        return if (currentGeo != null) {
            candidates.minByOrNull { hypot((it.centerX - currentGeo.centerX).toDouble(), (it.centerY - currentGeo.centerY).toDouble()) }
        } else {
            candidates.lastOrNull()
        }
    }

    /**
     * A blank groupId is reported as null, so callers treat it as ungrouped.
     */
    fun getGroupIdOf(ref: SelectedElementRef): String? {
        return when (ref.type) {
            "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * Scans all four lists in full, so the cost grows with page size. A blank id yields an empty
     * set rather than matching every ungrouped element.
     */
    fun getGroupMembers(groupId: String): Set<SelectedElementRef> {
        if (groupId.isBlank()) return emptySet()
        val res = mutableSetOf<SelectedElementRef>()
        activePageAnnotations.pins.forEachIndexed { i, p -> if (p.groupId == groupId) res.add(SelectedElementRef("pin", i)) }
        activePageAnnotations.texts.forEachIndexed { i, t -> if (t.groupId == groupId) res.add(SelectedElementRef("text", i)) }
        activePageAnnotations.shapes.forEachIndexed { i, s -> if (s.groupId == groupId) res.add(SelectedElementRef("shape", i)) }
        activePageAnnotations.photos.forEachIndexed { i, p -> if (p.groupId == groupId) res.add(SelectedElementRef("photo", i)) }
        return res
    }

    /**
     * An explicit group takes precedence over line clustering. A ref whose shape index is out of
     * range comes back unchanged.
     */
    fun expandRefToLogicalUnit(ref: SelectedElementRef): Set<SelectedElementRef> {
        val gId = getGroupIdOf(ref)
        if (!gId.isNullOrBlank()) {
            val explicit = getGroupMembers(gId)
            if (explicit.isNotEmpty()) return explicit
        }
        if (ref.type == "shape") {
            val sh = activePageAnnotations.shapes.getOrNull(ref.index) ?: return setOf(ref)
            // Point-less line shapes may be chained into a connected cluster
            if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
                val cluster = findConnectedLineCluster(ref.index)
                if (cluster.size > 1) {
                    return cluster.map { SelectedElementRef("shape", it) }.toSet()
                }
            }
        }
        return setOf(ref)
    }

    /**
     * A non-empty multi-selection takes precedence. Refs whose index falls outside its list, or
     * whose type is unknown, are dropped.
     */
    fun getEffectiveSelectedElements(): Set<SelectedElementRef> {
        return if (multiSelectedElements.isNotEmpty()) {
            multiSelectedElements.filter { ref ->
                when (ref.type) {
                    "pin" -> ref.index in activePageAnnotations.pins.indices
                    "text" -> ref.index in activePageAnnotations.texts.indices
                    "photo" -> ref.index in activePageAnnotations.photos.indices
                    "shape" -> ref.index in activePageAnnotations.shapes.indices
                    else -> false
                }
            }.toSet()
        } else {
            val ref = selectedElement ?: return emptySet()
            val gId = getGroupIdOf(ref)
            if (!gId.isNullOrBlank()) {
                val explicit = getGroupMembers(gId)
                // A group with only one member does not widen the selection, so the single ref is
                // returned instead.
                if (explicit.size >= 2) return explicit
            }
            setOf(ref)
        }
    }

    /*
     * Handles selection, grouping, deletion and group-transform capture for the current page's
     * annotations. It works on activePageAnnotations and stores each committed change in
     * allPagesAnnotations under the page number. Elements are addressed by SelectedElementRef, which
     * pairs a type string ("pin", "text", "photo" or "shape") with an index into the matching list, so
     * a ref only points at the right element until that list changes. Every mutating method follows
     * one order: pushUndoSnapshot, then the edit, then a deep copy stored for currentPage, then a bump
     * of redrawTrigger so observers repaint.
     */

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
        val raw = if (multiSelectedElements.isNotEmpty()) multiSelectedElements else getEffectiveSelectedElements()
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
            isUnifiedGroupOrMultiSelection() -> getEffectiveSelectedElements()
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


    /*
     * Moves, scales and rotates the selected annotations of the active page as one group. Each group
     * method rebuilds an element's geometry from its at-gesture-start copy in a
     * GroupTransformSnapshot, never from the current values, so it can be called again and again
     * during one gesture with the running total without drift building up. Live elements are looked up
     * by the stored index through activePageAnnotations, and indices that no longer exist are
     * skipped silently. Scale and rotate pivot on the center of the snapshot's initBounds.
     * shiftElementBy works the other way: it adds a small delta to the current position.
     */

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
            val p = activePageAnnotations.pins.getOrNull(idx) ?: return@forEach
            p.x = initPin.x + totalDx; p.y = initPin.y + totalDy
        }
        snap.photos.forEach { (idx, initPh) ->
            val ph = activePageAnnotations.photos.getOrNull(idx) ?: return@forEach
            ph.x = initPh.x + totalDx; ph.y = initPh.y + totalDy
        }
        // The pair's second value, the initial center, is not needed for a pure translation.
        snap.texts.forEach { (idx, pair) ->
            val (initT, _) = pair
            val t = activePageAnnotations.texts.getOrNull(idx) ?: return@forEach
            t.x = initT.x + totalDx; t.y = initT.y + totalDy
        }
        snap.shapes.forEach { (idx, initSh) ->
            val sh = activePageAnnotations.shapes.getOrNull(idx) ?: return@forEach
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
            val p = activePageAnnotations.pins.getOrNull(idx) ?: return@forEach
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
            val ph = activePageAnnotations.photos.getOrNull(idx) ?: return@forEach
            ph.x = (initPh.x - cx) * s + cx
            ph.y = (initPh.y - cy) * s + cy
            ph.scale = (initPh.scale * s).coerceIn(0.5f, 3.8f)
        }
        snap.texts.forEach { (idx, pair) ->
            val (initT, initCenter) = pair
            val t = activePageAnnotations.texts.getOrNull(idx) ?: return@forEach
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
            val sh = activePageAnnotations.shapes.getOrNull(idx) ?: return@forEach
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
            val p = activePageAnnotations.pins.getOrNull(idx) ?: return@forEach
            val np = rotatePoint(initPin.x, initPin.y)
            p.x = np.x; p.y = np.y
            // Double modulo keeps the result in [0, 360) even for negative sums: -30 becomes 330,
            // and 370 becomes 10.
            p.rotation = ((initPin.rotation + deltaDeg) % 360f + 360f) % 360f
        }
        snap.photos.forEach { (idx, initPh) ->
            val ph = activePageAnnotations.photos.getOrNull(idx) ?: return@forEach
            val np = rotatePoint(initPh.x, initPh.y)
            ph.x = np.x; ph.y = np.y
            ph.rotation = ((initPh.rotation + deltaDeg) % 360f + 360f) % 360f
        }
        snap.texts.forEach { (idx, pair) ->
            val (initT, initCenter) = pair
            val t = activePageAnnotations.texts.getOrNull(idx) ?: return@forEach
            val newCenter = rotatePoint(initCenter.x, initCenter.y)
            t.x = initT.x + (newCenter.x - initCenter.x)
            t.y = initT.y + (newCenter.y - initCenter.y)
            // Text rotation is stored as an integer, so the delta is rounded before the same
            // wrap-around normalization.
            t.rotation = ((initT.rotation + deltaDeg.roundToInt()) % 360 + 360) % 360
        }
        snap.shapes.forEach { (idx, initSh) ->
            val sh = activePageAnnotations.shapes.getOrNull(idx) ?: return@forEach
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
            "pin"   -> activePageAnnotations.pins.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "text"  -> activePageAnnotations.texts.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "shape" -> activePageAnnotations.shapes.getOrNull(sel.index)?.let { sh ->
                if (!sh.points.isNullOrEmpty()) sh.points?.forEach { pt -> pt.x += dx; pt.y += dy }
                // Shapes with points move both the points and the box coordinates so the two stay
                // aligned.
                sh.x += dx; sh.y += dy; sh.x2 += dx; sh.y2 += dy
            }
        }
    }

    /*
     * Duplicates whatever is selected in the editor on the current page and appends the copies to the
     * active page's annotation lists, so existing indices stay valid. A group or multi-selection is
     * shifted as a block to the right of its combined bounds. A single element instead follows the
     * spacing of the previous element of the same kind, and it may first nudge the original onto a
     * shared axis. After every change an undo snapshot is taken first, and the page's stored
     * annotations are refreshed last so that views observing them redraw.
     */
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
                    val copy = text.copy(x = text.x + dx, y = text.y + dy)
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

    /**
     * Distance from (px, py) to the segment from (ax, ay) to (bx, by); the nearest point is clamped
     * to the segment, and a zero-length segment gives the distance to its one point.
     */
    private fun distToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val lenSq = dx * dx + dy * dy
        if (lenSq == 0f) return hypot(px - ax, py - ay)
        val t = (((px - ax) * dx + (py - ay) * dy) / lenSq).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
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

    /*
     * Finds closed shapes among the active page's line annotations, all read through
     * activePageAnnotations.shapes. It tests whether a point lies inside a cluster of connected
     * segments, finds the nearest endpoint of a plain two-point line, and searches for existing lines
     * that close a polygon with a newly drawn segment. The loop search runs a depth-first walk through
     * candidate lines and keeps the best-scoring chain. Its corners are then refined by intersecting
     * neighbouring segments.
     */
    companion object {
        /**
         * Caps the depth of the loop search, so a chain never grows past 16 existing segments.
         */
        private const val CLOSE_MAX_CHAIN_LENGTH = 16
    }

    /**
     * Endpoints within tol of each other are merged into one graph vertex, and indices missing
     * from shapes are skipped; fewer than three distinct vertices always gives false.
     */
    private fun isPointInsideConnectedCluster(pt: Offset, cluster: Set<Int>, tol: Float = 8f): Boolean {
        val vertices = ArrayList<Offset>()
        val adjacency = mutableMapOf<Int, MutableList<Int>>()
        for (cIdx in cluster) {
            val sh = activePageAnnotations.shapes.getOrNull(cIdx) ?: continue
            val u = getOrAddVertex(vertices, tol, Offset(sh.x, sh.y))
            val v = getOrAddVertex(vertices, tol, Offset(sh.x2, sh.y2))
            // A segment whose two ends merge into one vertex adds no edge, so the adjacency lists
            // never hold self-loops.
            if (u != v) {
                adjacency.getOrPut(u) { mutableListOf() }.add(v)
                adjacency.getOrPut(v) { mutableListOf() }.add(u)
            }
        }

        if (vertices.size < 3) return false

        val deg1 = vertices.indices.filter { (adjacency[it]?.size ?: 0) == 1 }
        val maxDeg = vertices.indices.maxOfOrNull { adjacency[it]?.size ?: 0 } ?: 0

        // A simple path or cycle can be walked in order; anything else falls back to the convex hull
        if (maxDeg <= 2 && (deg1.isEmpty() || deg1.size == 2)) {
            // In a cycle every vertex has degree 2, so the walk starts at vertex 0; in a path it
            // starts at a degree-1 end. Only the component reached from start is walked.
            val start = deg1.firstOrNull() ?: 0
            val ordered = ArrayList<Point2D>()
            val visited = mutableSetOf<Int>()
            var cur = start
            var prev = -1
            while (cur >= 0 && cur !in visited) {
                visited.add(cur)
                ordered.add(Point2D(vertices[cur].x, vertices[cur].y))
                // The walk moves to a neighbour that is neither the previous nor an already
                // visited vertex. For a triangle 0-1-2 it visits 0, 1, 2; at 2 the neighbours are
                // 1 (prev) and 0 (visited), so next is -1 and the walk stops with three points.
                val next = adjacency[cur]?.firstOrNull { it != prev && it !in visited } ?: -1
                prev = cur; cur = next
            }
            // If the walk gave fewer than three points, control falls through to the convex hull
            // test.
            if (ordered.size >= 3) return isPointInPolygon(pt, ordered)
        }

        val hull = computeConvexHull(vertices)
        return hull.size >= 3 && isPointInPolygon(pt, hull)
    }

    /**
     * Scans linearly and the first vertex within tol wins, so the merged result depends on the
     * order of the shapes.
     */
    private fun getOrAddVertex(vertices: MutableList<Offset>, tol: Float, v: Offset): Int {
        val existing = vertices.indexOfFirst { hypot((it.x - v.x).toDouble(), (it.y - v.y).toDouble()) <= tol }
        if (existing >= 0) return existing
        vertices.add(v)
        return vertices.lastIndex
    }

    /**
     * Even-odd ray casting: a ray toward +x is cast from pt, and the result flips on every polygon
     * edge it crosses.
     */
    private fun isPointInPolygon(pt: Offset, pts: List<Point2D>): Boolean {
        if (pts.size < 3) return false
        var inside = false
        var j = pts.lastIndex
        for (i in pts.indices) {
            val xi = pts[i].x; val yi = pts[i].y
            val xj = pts[j].x; val yj = pts[j].y
            val dy = yj - yi
            // Edges with equal y never pass the crossing test, so this clamp only keeps the
            // division finite for nearly flat edges.
            val safeDy = if (abs(dy) > 1e-5f) dy else 1e-5f
            val intersect = ((yi > pt.y) != (yj > pt.y)) &&
                    (pt.x < (xj - xi) * (pt.y - yi) / safeDy + xi)
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    // Находит ближайшую концевую точку существующей прямой
    fun findNearestLineEndpoint(pt: Offset, maxDist: Float, excludePt: Offset? = null): Offset? {
        // Starting at maxDist means only endpoints within maxDist can be returned. Because the
        // test is <=, the shape with the lowest index wins a tie.
        var bestDist = maxDist
        var bestPt: Offset? = null
        for (sh in activePageAnnotations.shapes.asReversed()) {
            if (sh.type != "line") continue
            if (!sh.points.isNullOrEmpty()) continue   // только простые двухточечные линии
            for (ep in listOf(Offset(sh.x, sh.y), Offset(sh.x2, sh.y2))) {
                // Endpoints within 3 units of excludePt are ignored, so the point being dragged
                // cannot snap to itself.
                if (excludePt != null && hypot((ep.x - excludePt.x).toDouble(), (ep.y - excludePt.y).toDouble()) < 3.0) continue
                val d = hypot((pt.x - ep.x).toDouble(), (pt.y - ep.y).toDouble()).toFloat()
                if (d <= bestDist) { bestDist = d; bestPt = ep }
            }
        }
        return bestPt
    }

    // Нормальное пересечение двух сегментов (line–line). Если не найдено — возвращаем p2 как угол.
    private fun computeCornerVertex(p1: Offset, p2: Offset, p3: Offset, p4: Offset, maxSnapDist: Float): Offset {
        // Segments whose ends already meet within 3 units keep p2 unchanged.
        if (hypot((p2.x - p3.x).toDouble(), (p2.y - p3.y).toDouble()) <= 3.0) return p2
        val d1x = p2.x - p1.x; val d1y = p2.y - p1.y
        val d2x = p4.x - p3.x; val d2y = p4.y - p3.y
        // The denominator is the cross product of the two directions; near zero the lines are
        // parallel and p2 is returned.
        val denom = d1x * d2y - d1y * d2x
        if (abs(denom) > 1e-3f) {
            val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
            val ix = p1.x + t * d1x; val iy = p1.y + t * d1y
            val distToP2 = hypot((ix - p2.x).toDouble(), (iy - p2.y).toDouble()).toFloat()
            val distToP3 = hypot((ix - p3.x).toDouble(), (iy - p3.y).toDouble()).toFloat()
            // The intersection of the infinite lines is kept only if it lies within 1.3 times
            // maxSnapDist of both p2 and p3. Example: p1=(0,0), p2=(10,0), p3=(12,2), p4=(12,20)
            // give denom 180 and t=1.2. The point is (12,0), 2 units from each end, so it is
            // accepted.
            if (distToP2 <= maxSnapDist * 1.3f && distToP3 <= maxSnapDist * 1.3f) return Offset(ix, iy)
        }
        return p2
    }

    fun findClosableLineLoop(
        newStartPt: Offset,
        newEndPt: Offset,
        cornerTol: Float,
        closeTol: Float,
        excludeShapeIndex: Int = -1
    ): ClosedLineLoopMatch? {
        // A new segment shorter than 10 units never closes a loop.
        if (hypot((newEndPt.x - newStartPt.x).toDouble(), (newEndPt.y - newStartPt.y).toDouble()).toFloat() < 10f) return null

        data class DirectedSeg(val index: Int, val start: Offset, val end: Offset)

        val shapes = activePageAnnotations.shapes
        // Candidates are ordered newest first. They exclude excludeShapeIndex, polylines and lines
        // of length 4 or less.
        val candidates = shapes.indices.reversed().mapNotNull { i ->
            if (i == excludeShapeIndex) return@mapNotNull null
            val sh = shapes[i]
            if (sh.type != "line" || !sh.points.isNullOrEmpty()) return@mapNotNull null
            val a = Offset(sh.x, sh.y)
            val b = Offset(sh.x2, sh.y2)
            if (hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) <= 4.0) return@mapNotNull null
            Triple(i, a, b)
        }
        if (candidates.size < 2) return null

        // Shoelace sum: returns twice the absolute polygon area.
        fun polygonDoubleArea(pts: List<Offset>): Float {
            if (pts.size < 3) return 0f
            var s = 0f
            for (j in pts.indices) {
                val a = pts[j]
                val b = pts[(j + 1) % pts.size]
                s += a.x * b.y - b.x * a.y
            }
            return abs(s)
        }

        var bestChain: List<DirectedSeg>? = null
        var bestScore = Float.MAX_VALUE

        // The chain grows backwards from newStartPt. Each added segment's end touches the previous
        // segment's start, and the last segment's start is the open end.
        fun searchLoops(
            currentChainReversed: List<DirectedSeg>,
            usedIndices: Set<Int>
        ) {
            val openStart = currentChainReversed.last().start

            // 1) Попытка замкнуть цепочку на конец новой линии
            if (currentChainReversed.size >= 2) {
                val closeDist = hypot(
                    (newEndPt.x - openStart.x).toDouble(),
                    (newEndPt.y - openStart.y).toDouble()
                ).toFloat()

                if (closeDist <= closeTol) {
                    val chainForward = currentChainReversed.asReversed()
                    val previewPts = chainForward.map { it.start } + newStartPt
                    val area2 = polygonDoubleArea(previewPts)

                    // Requiring a doubled area above 120 rejects nearly collinear or tiny loops.
                    if (area2 > 120f) {
                        // A smaller closing gap and a longer chain score better, with the length
                        // bonus capped at 12. Example: gap 5 with 3 segments scores 0.5, while gap
                        // 2 with 2 segments scores -1 and wins. Because < is strict, the first
                        // chain found keeps a tie.
                        val score = closeDist - chainForward.size.coerceAtMost(8) * 1.5f
                        if (score < bestScore) {
                            bestScore = score
                            bestChain = chainForward
                        }
                    }
                }
            }

            if (currentChainReversed.size >= CLOSE_MAX_CHAIN_LENGTH) return

            // 2) Попытка продолжить цепочку
            for ((idx, a, b) in candidates) {
                if (idx in usedIndices) continue

                val dToB = hypot(
                    (openStart.x - b.x).toDouble(),
                    (openStart.y - b.y).toDouble()
                ).toFloat()
                val dToA = hypot(
                    (openStart.x - a.x).toDouble(),
                    (openStart.y - a.y).toDouble()
                ).toFloat()

                // The nearer endpoint decides orientation, with b preferred on equal distance, so
                // the segment's end lies at the open start.
                if (dToB <= cornerTol && dToB <= dToA) {
                    searchLoops(currentChainReversed + DirectedSeg(idx, a, b), usedIndices + idx)
                } else if (dToA <= cornerTol) {
                    searchLoops(currentChainReversed + DirectedSeg(idx, b, a), usedIndices + idx)
                }
            }
        }

        for ((idx, a, b) in candidates) {
            val dEndToB = hypot((newStartPt.x - b.x).toDouble(), (newStartPt.y - b.y).toDouble()).toFloat()
            val dEndToA = hypot((newStartPt.x - a.x).toDouble(), (newStartPt.y - a.y).toDouble()).toFloat()

            // Unlike the extension step, both orientations are seeded when both endpoints lie
            // within cornerTol.
            if (dEndToB <= cornerTol && dEndToB <= dEndToA) {
                searchLoops(listOf(DirectedSeg(idx, a, b)), usedIndices = setOf(idx))
            }
            if (dEndToA <= cornerTol) {
                searchLoops(listOf(DirectedSeg(idx, b, a)), usedIndices = setOf(idx))
            }
        }

        val chain = bestChain ?: return null

        val finalVertices = mutableListOf<Offset>()
        // chain.first() is the last segment added, and its start lies near newEndPt, so this
        // corner joins the new line to it.
        val firstCorner = computeCornerVertex(newStartPt, newEndPt, chain.first().start, chain.first().end, cornerTol)
        finalVertices.add(firstCorner)

        // Neighbouring segments meet where chain[i].end touches chain[i + 1].start.
        for (i in 0 until chain.lastIndex) {
            finalVertices.add(
                computeCornerVertex(chain[i].start, chain[i].end, chain[i + 1].start, chain[i + 1].end, cornerTol)
            )
        }

        // The seed segment ends near newStartPt. Its corner uses the new line's direction from
        // newStartPt toward firstCorner.
        val lastCorner = computeCornerVertex(chain.last().start, chain.last().end, newStartPt, firstCorner, cornerTol)
        finalVertices.add(lastCorner)

        return ClosedLineLoopMatch(
            chain.map { it.index },
            finalVertices,
            lastCorner,
            firstCorner
        )
    }


    /*
     * Holds the editing state for one PDF editor session and the operations on the current page's
     * annotations. These operations merge a closed loop of line shapes into a polygon, hit-test PDF
     * text items under a point, fill dialog fields from existing pins, texts, photos and shapes,
     * suggest the next pin name, and find clusters of touching line segments. Readers take data from
     * activePageAnnotations. The shape merge replaces that value and also stores a deep copy in
     * allPagesAnnotations under currentPage, so the live page and the per-page store stay in step.
     */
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
        replaceHasBorder = props?.showBorder ?: true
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
                    existing.fontSize.toFloat(), existing.fontSize.toFloat(), existing.fontWeight, existing.rotation,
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
        if (isSelectionGrouped()) {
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

    /*
     * Replaces a ring of connected plain line shapes on the active page with a single polygon shape.
     * It gathers the cluster from a seed index, snaps endpoints within tol onto shared vertices,
     * checks that every vertex has exactly two neighbours, and walks the ring to order them. Vertices
     * lying almost on the chord between their neighbours are then dropped. Finally the line shapes are
     * deleted, the polygon is appended with the first segment's style, it is selected in move mode,
     * and the page is stored in the per-page map.
     */
    /**
     * If the line cluster connected to [seedShapeIdx] forms a simple closed ring of at least three
     * plain line segments (no points), replaces that cluster with one polygon.
     * Returns true when the polygon was created.
     */
    fun tryCloseSealedClusterIntoPolygon(seedShapeIdx: Int, tol: Float): Boolean {
        val cluster = findConnectedLineCluster(seedShapeIdx, tol)
        // Fewer than three members cannot close a ring, so this returns false with nothing
        // changed.
        if (cluster.size < 3) return false
        val segs = cluster.mapNotNull { idx ->
            val s = activePageAnnotations.shapes.getOrNull(idx) ?: return@mapNotNull null
            if (s.type != "line" || !s.points.isNullOrEmpty()) return@mapNotNull null
            idx to s
        }
        // An out-of-range index, a non-line shape or a line with points makes the counts differ,
        // so the whole cluster is rejected.
        if (segs.size != cluster.size) return false

        // Build vertex graph and verify every node has degree 2 (simple closed ring).
        val verts = mutableListOf<Offset>()
        fun getOrAdd(pt: Offset): Int {
            // Linear search reuses the first vertex within tol; with tol 1, endpoints (0,0) and
            // (0.5,0) share one vertex.
            val i = verts.indexOfFirst { Math.hypot((it.x - pt.x).toDouble(), (it.y - pt.y).toDouble()) <= tol }
            if (i >= 0) return i
            verts.add(pt)
            return verts.lastIndex
        }
        val adj = LinkedHashMap<Int, MutableList<Int>>()
        for ((_, s) in segs) {
            val a = getOrAdd(Offset(s.x, s.y))
            val b = getOrAdd(Offset(s.x2, s.y2))
            // Both ends snapping to one vertex would give a self-loop, which cannot be part of a
            // simple ring.
            if (a == b) return false
            adj.getOrPut(a) { mutableListOf() }.add(b)
            adj.getOrPut(b) { mutableListOf() }.add(a)
        }
        if (verts.size < 3 || adj.size != verts.size) return false
        // A triangle gives every vertex degree 2, while a branch or a dangling end breaks this
        // rule.
        if (adj.values.any { it.size != 2 }) return false

        val ordered = mutableListOf<Offset>()
        val visitedV = mutableSetOf<Int>()
        var cur = 0
        var prev = -1
        // Walks from vertex 0 without stepping back to prev; two separate rings leave ordered
        // short and fail below.
        while (ordered.size < verts.size) {
            ordered.add(verts[cur])
            visitedV.add(cur)
            val nbrs = adj[cur] ?: return false
            val next = nbrs.firstOrNull { it != prev } ?: break
            if (next in visitedV) {
                // Reaching vertex 0 again only counts as closing once every vertex has been added.
                if (next == 0 && ordered.size == verts.size) break
                return false
            }
            prev = cur
            cur = next
        }
        if (ordered.size != verts.size) return false

        // Drop redundant vertices: merge any vertex that lies within 3 units of the segment
        // between its neighbors, until stable.
        val cleaned = ordered.toMutableList()
        var removedAny = true
        while (removedAny && cleaned.size > 3) {
            removedAny = false
            for (idx in cleaned.indices) {
                val n = cleaned.size
                val prev = cleaned[(idx - 1 + n) % n]
                val mid = cleaned[idx]
                val next = cleaned[(idx + 1) % n]
                // With neighbours (0,0) and (10,0), mid (5,1) is 1 unit away and is removed; the
                // scan restarts because removal shifts indices.
                if (distToSegment(mid.x, mid.y, prev.x, prev.y, next.x, next.y) <= 3f) {
                    cleaned.removeAt(idx)
                    removedAny = true
                    break
                }
            }
        }
        if (cleaned.size < 3) return false

        val ref = segs.first().second
        val minX = cleaned.minOf { it.x }
        val maxX = cleaned.maxOf { it.x }
        val minY = cleaned.minOf { it.y }
        val maxY = cleaned.maxOf { it.y }
        // Removing from the highest index down keeps the lower indices valid.
        for (i in cluster.sortedDescending()) {
            if (i >= 0 && i < activePageAnnotations.shapes.size) {
                activePageAnnotations.shapes.removeAt(i)
            }
        }
        // x, y, x2 and y2 hold the bounding box of the cleaned vertices.
        activePageAnnotations.shapes.add(
            ShapeAnnotation(
                type = "polygon",
                x = minX,
                y = minY,
                x2 = maxX,
                y2 = maxY,
                points = cleaned.map { Point2D(it.x, it.y) }.toMutableList(),
                color = ref.color,
                fill = fillShape,
                lineWidth = ref.lineWidth,
                userId = ref.userId,
            )
        )
        // The polygon was appended last, so lastIndex refers to it.
        selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
        selectionManipMode = SelectionManipMode.MOVE
        lastLineEnd = null
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    /*
     * Splits drawn annotation shapes apart where the user taps, working on the active page's shape
     * list and copying the result into a per-page map. breakShapeAtPoint tries three cases in a fixed
     * order and stops at the first one that hits. First it pulls apart line endpoints that meet at a
     * shared joint. Next it opens a rect, polygon or triangle at a tapped corner. Last it cuts a gap
     * into the nearest edge of any shape. Each successful case takes an undo snapshot before the list
     * changes, clears the selection and alignment guide, records a point in lastLineEnd, stores a
     * deepCopy of the page and increments redrawTrigger.
     */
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
            newSegments.add(ShapeAnnotation(type = if (origShape.type == "ruler") "ruler" else "line",
                x = a.x, y = a.y, x2 = end1.x, y2 = end1.y, color = origShape.color,
                userId = origShape.userId, lineWidth = strokeW))
            gapSnapPt = end1
        }
        if (edgeLen - start2Dist > 4f) {
            // The arrow head sits at the far end, so only this piece keeps the arrow type
            val segType2 = when (origShape.type) {
                "arrow" -> "arrow"
                "ruler" -> "ruler"
                else -> "line"
            }
            newSegments.add(ShapeAnnotation(type = segType2,
                x = start2.x, y = start2.y, x2 = b.x, y2 = b.y, color = origShape.color,
                userId = origShape.userId, lineWidth = strokeW))
            // The lastLineEnd hint prefers the end of the first piece and falls back to the start
            // of the second.
            if (gapSnapPt == null) gapSnapPt = start2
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



    /** All segments [(start, end)] in world space for a line, polygon, rect or triangle shape; empty for anything else. */
    private fun extractShapeEdges(sh: ShapeAnnotation): List<Pair<Offset, Offset>> {
        // line / arrow / ruler without extra points → single segment from (x, y) to (x2, y2)
        if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
            return listOf(Offset(sh.x, sh.y) to Offset(sh.x2, sh.y2))
        }

        // Polygon: pts list → edges between consecutive points
        val points = sh.points
        if (sh.type == "polygon" && !points.isNullOrEmpty() && points.size >= 3) {
            val minX = points.minOf { it.x }; val maxX = points.maxOf { it.x }
            val minY = points.minOf { it.y }; val maxY = points.maxOf { it.y }
            val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
            val worldPts = points.map { rotateAround(Offset(it.x, it.y), cx, cy, sh.rotation) }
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
            val effectiveOrientation = ((baseOrientation - rotationAngle + 360) % 360)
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
        val sel = selectedElement ?: return
        if (sel.type != "shape") return
        val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return
        if (sh.type !in setOf("line", "arrow", "ruler")) return
        if (!sh.points.isNullOrEmpty()) return // multi-point shapes are skipped
        pushUndoSnapshot()
        activePageAnnotations.shapes[sel.index] = sh.copy(x = sh.x2, y = sh.y2, x2 = sh.x, y2 = sh.y)
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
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
