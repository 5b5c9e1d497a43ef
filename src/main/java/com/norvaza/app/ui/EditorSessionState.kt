/*
 * Holds the whole UI state of one blueprint editor session as Compose snapshot state, so writing a
 * field recomposes whatever read it. An instance is built from the PDF engine, a base URL and seed
 * values for annotations, scale ratio and save-as name. Every other field starts at a fixed
 * default. Fields are grouped by concern: rendered page, per-page annotations with undo and redo
 * lists, viewport transform, tool settings, selection, and the inputs of each dialog. The class
 * holds no logic, so callers must keep related fields consistent.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.norvaza.app.model.DrawingShape
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.StorageAttachment
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File

/**
 * Being private at top level, the class is visible only inside this file; pdfEngine and baseUrl
 * stay fixed for the session, while the other constructor arguments are read once to seed state.
 */
private class EditorSessionState(
    val pdfEngine: BlueprintPdfEngine,
    val baseUrl: String,
    initialAnnotations: Map<Int, PageAnnotations>,
    initialScaleRatio: Double?,
    initialSaveAsName: String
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
    val allPagesAnnotations = mutableStateMapOf<Int, PageAnnotations>().apply { putAll(initialAnnotations) }
    /**
     * Starts empty even when initialAnnotations has entries; it is not taken from
     * allPagesAnnotations at construction.
     */
    var activePageAnnotations by mutableStateOf(PageAnnotations())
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
    val redoStack = mutableStateListOf<PageAnnotations>()


    // ─── Viewport & Rendering Transform ───
    var zoomScale by mutableFloatStateOf(1.0f)
    /**
     * Float fields use mutableFloatStateOf and Int fields use mutableIntStateOf, which store
     * primitives without boxing on each write.
     */
    var initialFitScale by mutableFloatStateOf(1.0f)
    var panOffsetX by mutableFloatStateOf(0f)
    var panOffsetY by mutableFloatStateOf(0f)
    var rotationAngle by mutableIntStateOf(0)
    var mirrorHorizontal by mutableStateOf(false)
    var isFocusMode by mutableStateOf(false)


    // ─── Tool & Drawing Settings ───
    var activeTool by mutableStateOf(DrawingTool.PAN)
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
    var selectedElement by mutableStateOf<Any?>(null)
    /**
     * Both selection fields are typed Any, so readers must check each element's runtime type; as a
     * Set, this field also ignores duplicate selections.
     */
    var multiSelectedElements by mutableStateOf<Set<Any>>(emptySet())
    /**
     * Start and current points are separate nullable fields, and nothing here keeps them both set
     * or both null.
     */
    var marqueeStartPt by mutableStateOf<Offset?>(null)
    var marqueeCurrentPt by mutableStateOf<Offset?>(null)

    // Live group rotation angle in degrees
    var groupLiveRotationDeg by mutableFloatStateOf(0f)

    // Selection manipulator mode
    var selectionManipMode by mutableStateOf(SelectionManipMode.MOVE)
    var angleSnapEnabled by mutableStateOf(true)
    var smartAlignmentGuide by mutableStateOf<Offset?>(null)

    // Snapping & Loupe State
    var activeSealSnapPoint by mutableStateOf<Offset?>(null)
    var loupeScreenPt by mutableStateOf<Offset?>(null)
    var loupeCanvasPt by mutableStateOf<Offset?>(null)

    // Active Shape being drawn in current press
    var inProgressShape by mutableStateOf<DrawingShape?>(null)

    // Highlight filters
    var highlightUserId by mutableStateOf<String?>(null)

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
    var editingShapeIndex by mutableStateOf<Int?>(null)
    var shapeDialogName by mutableStateOf("")
    var shapeDialogBorderColor by mutableStateOf("#ff3b30")
    var shapeDialogLineWidth by mutableFloatStateOf(3f)
    var shapeDialogHasBorder by mutableStateOf(true)
    var shapeDialogFillEnabled by mutableStateOf(false)
    var shapeDialogFillColor by mutableStateOf("#fef08a")
    var shapeDialogShowLabel by mutableStateOf(true)
    var promptShapePropsOnCreate by mutableStateOf(true)
    var showGroupEditDialog by mutableStateOf(false)
    var groupEditColor by mutableStateOf("#ff3b30")
    var groupEditLineWidth by mutableFloatStateOf(3f)

    var pendingPinCoords by mutableStateOf<Offset?>(null)
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")
    /**
     * Starts as an empty list rather than null, so it can be read without a null check.
     */
    var pendingNewPinPhotos by mutableStateOf<List<StorageAttachment>>(emptyList())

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
    var pendingPhotoUri by mutableStateOf<String?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<PhotoAnnotation?>(null)
    var pinPhotosDialogIndex by mutableStateOf<Int?>(null)
    var viewingPinPhotoAttachment by mutableStateOf<StorageAttachment?>(null)
    var pinPhotoCaptionInput by mutableStateOf("")
    var pendingPinCameraFile by mutableStateOf<File?>(null)
    // ─── Save As Dialog ───
    var showSaveAsDialog by mutableStateOf(false)
    /**
     * Seeded once from initialSaveAsName; later edits change only this field.
     */
    var saveAsNameInput by mutableStateOf(initialSaveAsName)

}
