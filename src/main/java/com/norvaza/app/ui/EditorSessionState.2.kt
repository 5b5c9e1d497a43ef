/*
 * Holds every piece of mutable UI state for one open blueprint editor session, each in its own
 * Compose snapshot state holder and exposed as a delegated var. Reads made during composition
 * subscribe the reader, and writes schedule recomposition for just those readers. The constructor
 * seeds the page annotations, active tool and manipulation mode, and every other value starts from
 * a fixed default. The class has no methods, so callers decide when the undo and redo stacks are
 * pushed or cleared and which flags are reset together.
 */
package com.norvaza.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation

// Backing state for an open blueprint editor session. Each property is held in a
// Compose state holder and exposed through a delegated property.
internal class EditorSessionState(
    initialPageAnnotations: PageAnnotations,
    initialTool: DrawingTool,
    initialManipMode: SelectionManipMode,
) {
    /**
     * mutableStateOf uses structural equality, so assigning a PageAnnotations equal to the current
     * one notifies nobody. Only assigning a different value recomposes readers.
     */
    private val activePageAnnotationsState: MutableState<PageAnnotations> = mutableStateOf(initialPageAnnotations)
    /**
     * A bare counter that readers can depend on. Each increment makes a new value, so readers
     * recompose even when nothing else changed. Passing Int.MAX_VALUE wraps to Int.MIN_VALUE,
     * which still differs from the previous value.
     */
    private val redrawTriggerState: MutableIntState = mutableIntStateOf(0)
    /**
     * Snapshot lists notify on add and remove, unlike plain lists. Each entry is a whole
     * PageAnnotations value, and no size limit is applied here.
     */
    val undoStack: SnapshotStateList<PageAnnotations> = mutableStateListOf()
    /**
     * Starts empty, like the undo stack. Any ordering between the two stacks is kept by the code
     * that pushes and pops them.
     */
    val redoStack: SnapshotStateList<PageAnnotations> = mutableStateListOf()
    /**
     * Starts at 1, so the first frame is unscaled until a caller writes a zoom value.
     */
    private val zoomScaleState: MutableFloatState = mutableFloatStateOf(1f)
    /**
     * Holds 20 until something assigns it. It is kept apart from zoomScale so the two can be read
     * and changed independently.
     */
    private val initialFitScaleState: MutableFloatState = mutableFloatStateOf(20f)
    /**
     * The pan is split into X and Y floats rather than one Offset. Changing one axis only
     * recomposes readers of that axis.
     */
    private val panOffsetXState: MutableFloatState = mutableFloatStateOf(0f)
    private val panOffsetYState: MutableFloatState = mutableFloatStateOf(0f)
    /**
     * An integer state starting at 0. No range is enforced, so callers handle wrap-around.
     */
    private val rotationAngleState: MutableIntState = mutableIntStateOf(0)
    private val mirrorHorizontalState: MutableState<Boolean> = mutableStateOf(false)
    private val isFocusModeState: MutableState<Boolean> = mutableStateOf(false)
    private val activeToolState: MutableState<DrawingTool> = mutableStateOf(initialTool)
    /**
     * Colours are stored as the strings given, here "#000000", and are not parsed or validated in
     * this class.
     */
    private val drawColorHexState: MutableState<String> = mutableStateOf("#000000")
    private val fillShapeState: MutableState<Boolean> = mutableStateOf(false)
    private val lineWidthPxState: MutableFloatState = mutableFloatStateOf(6f)
    private val selectedPinBaseTypeState: MutableState<String> = mutableStateOf("")
    private val triangleOrientationState: MutableState<String> = mutableStateOf("")
    private val continuousLineModeState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null means no previous line end is held, for example before the first segment of a
     * continuous line.
     */
    private val lastLineEndState: MutableState<Offset?> = mutableStateOf(null)
    private val rulerTotalMetersState: MutableState<Double> = mutableStateOf(0.0)
    /**
     * Null until a scale is set. Readers must handle the null case before using it as a ratio.
     */
    private val scaleRatioState: MutableState<Double?> = mutableStateOf(null)
    private val isCalibratingScaleState: MutableState<Boolean> = mutableStateOf(false)
    private val textFontSizeState: MutableIntState = mutableIntStateOf(16)
    /**
     * The layout mode is a free string starting as "horizontal". Any other string is accepted
     * here.
     */
    private val textLayoutModeState: MutableState<String> = mutableStateOf("horizontal")
    private val textHasBorderState: MutableState<Boolean> = mutableStateOf(false)
    private val textFillColorHexState: MutableState<String> = mutableStateOf("#ffffff")
    /**
     * The single selection. It sits next to a separate set for multi-selection, and this class
     * keeps no rule tying the two together.
     */
    private val selectedElementState: MutableState<SelectedElementRef?> = mutableStateOf(null)
    /**
     * The set is replaced as a whole. To add an element, assign a new set such as
     * `multiSelectedElements + ref`, because structural equality on the new set is what triggers
     * recomposition.
     */
    private val multiSelectedElementsState: MutableState<Set<SelectedElementRef>> = mutableStateOf(emptySet<SelectedElementRef>())
    /**
     * Both marquee points start null. A rectangle can only be formed once both are non-null.
     */
    private val marqueeStartPtState: MutableState<Offset?> = mutableStateOf(null)
    private val marqueeCurrentPtState: MutableState<Offset?> = mutableStateOf(null)
    /**
     * The live group rotation is a float starting at 0, separate from the integer rotationAngle.
     */
    private val groupLiveRotationDegState: MutableFloatState = mutableFloatStateOf(0f)
    private val selectionManipModeState: MutableState<SelectionManipMode> = mutableStateOf(initialManipMode)
    /**
     * Angle snapping is the one tool option that starts enabled.
     */
    private val angleSnapEnabledState: MutableState<Boolean> = mutableStateOf(true)
    private val smartAlignmentGuideState: MutableState<SmartAlignmentGuide?> = mutableStateOf(null)
    private val activeSealSnapPointState: MutableState<Offset?> = mutableStateOf(null)
    /**
     * The loupe keeps a screen point and a canvas point as two separate nullable states, so either
     * can be null independently.
     */
    private val loupeScreenPtState: MutableState<Offset?> = mutableStateOf(null)
    private val loupeCanvasPtState: MutableState<Offset?> = mutableStateOf(null)
    /**
     * The shape currently being drawn. Null when no drag is in progress.
     */
    private val inProgressShapeState: MutableState<ShapeAnnotation?> = mutableStateOf(null)
    private val highlightUserIdState: MutableState<Int?> = mutableStateOf(null)
    private val showHistoryPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showHamburgerMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val showNewBlueprintDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val newBlueprintNameInputState: MutableState<String> = mutableStateOf("")
    private val showOpenBlueprintDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val showBottomToolsMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val bottomColorMenuExpandedState: MutableState<Boolean> = mutableStateOf(false)
    private val bottomWidthMenuExpandedState: MutableState<Boolean> = mutableStateOf(false)
    private val bottomPinMenuExpandedState: MutableState<Boolean> = mutableStateOf(false)
    private val bottomFontSizeMenuExpandedState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null means the shape dialog is not editing an existing shape. A non-null value is stored as
     * given and not range-checked against the page's shapes.
     */
    private val editingShapeIndexState: MutableState<Int?> = mutableStateOf(null)
    private val shapeDialogNameState: MutableState<String> = mutableStateOf("")
    /**
     * The shape dialog fields have their own defaults, for example a line width of 3 against 6 for
     * lineWidthPx. Editing the dialog does not change the drawing settings.
     */
    private val shapeDialogBorderColorState: MutableState<String> = mutableStateOf("#000000")
    private val shapeDialogLineWidthState: MutableFloatState = mutableFloatStateOf(3f)
    private val shapeDialogHasBorderState: MutableState<Boolean> = mutableStateOf(true)
    private val shapeDialogFillEnabledState: MutableState<Boolean> = mutableStateOf(false)
    private val shapeDialogFillColorState: MutableState<String> = mutableStateOf("#ffffff")
    private val shapeDialogShowLabelState: MutableState<Boolean> = mutableStateOf(true)
    /**
     * Starts true, so shape properties are prompted for on creation until it is turned off.
     */
    private val promptShapePropsOnCreateState: MutableState<Boolean> = mutableStateOf(true)
    private val showGroupEditDialogState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * The group edit dialog starts with its own colour and width, independent of drawColorHex and
     * lineWidthPx.
     */
    private val groupEditColorState: MutableState<String> = mutableStateOf("#ef4444")
    private val groupEditLineWidthState: MutableFloatState = mutableFloatStateOf(4f)
    /**
     * Null when no pin placement is waiting for confirmation.
     */
    private val pendingPinCoordsState: MutableState<Offset?> = mutableStateOf(null)

    /**
     * The getValue and setValue imports let each var delegate to its holder. Every get is a
     * snapshot read and every set is a snapshot write on the matching state above.
     */
    var activePageAnnotations: PageAnnotations by activePageAnnotationsState
    var redrawTrigger: Int by redrawTriggerState
    var zoomScale: Float by zoomScaleState
    var initialFitScale: Float by initialFitScaleState
    var panOffsetX: Float by panOffsetXState
    var panOffsetY: Float by panOffsetYState
    var rotationAngle: Int by rotationAngleState
    var mirrorHorizontal: Boolean by mirrorHorizontalState
    var isFocusMode: Boolean by isFocusModeState
    var activeTool: DrawingTool by activeToolState
    var drawColorHex: String by drawColorHexState
    var fillShape: Boolean by fillShapeState
    var lineWidthPx: Float by lineWidthPxState
    var selectedPinBaseType: String by selectedPinBaseTypeState
    var triangleOrientation: String by triangleOrientationState
    var continuousLineMode: Boolean by continuousLineModeState
    var lastLineEnd: Offset? by lastLineEndState
    var rulerTotalMeters: Double by rulerTotalMetersState
    var scaleRatio: Double? by scaleRatioState
    var isCalibratingScale: Boolean by isCalibratingScaleState
    var textFontSize: Int by textFontSizeState
    var textLayoutMode: String by textLayoutModeState
    var textHasBorder: Boolean by textHasBorderState
    var textFillColorHex: String by textFillColorHexState
    var selectedElement: SelectedElementRef? by selectedElementState
    /**
     * Typed as a read-only Set, so changes come from assigning a new set rather than mutating the
     * current one.
     */
    var multiSelectedElements: Set<SelectedElementRef> by multiSelectedElementsState
    var marqueeStartPt: Offset? by marqueeStartPtState
    var marqueeCurrentPt: Offset? by marqueeCurrentPtState
    var groupLiveRotationDeg: Float by groupLiveRotationDegState
    var selectionManipMode: SelectionManipMode by selectionManipModeState
    var angleSnapEnabled: Boolean by angleSnapEnabledState
    var smartAlignmentGuide: SmartAlignmentGuide? by smartAlignmentGuideState
    var activeSealSnapPoint: Offset? by activeSealSnapPointState
    var loupeScreenPt: Offset? by loupeScreenPtState
    var loupeCanvasPt: Offset? by loupeCanvasPtState
    var inProgressShape: ShapeAnnotation? by inProgressShapeState
    var highlightUserId: Int? by highlightUserIdState
    var showHistoryPanel: Boolean by showHistoryPanelState
    var showHamburgerMenu: Boolean by showHamburgerMenuState
    var showNewBlueprintDialog: Boolean by showNewBlueprintDialogState
    var newBlueprintNameInput: String by newBlueprintNameInputState
    var showOpenBlueprintDialog: Boolean by showOpenBlueprintDialogState
    var showBottomToolsMenu: Boolean by showBottomToolsMenuState
    var bottomColorMenuExpanded: Boolean by bottomColorMenuExpandedState
    var bottomWidthMenuExpanded: Boolean by bottomWidthMenuExpandedState
    var bottomPinMenuExpanded: Boolean by bottomPinMenuExpandedState
    var bottomFontSizeMenuExpanded: Boolean by bottomFontSizeMenuExpandedState
    var editingShapeIndex: Int? by editingShapeIndexState
    var shapeDialogName: String by shapeDialogNameState
    var shapeDialogBorderColor: String by shapeDialogBorderColorState
    var shapeDialogLineWidth: Float by shapeDialogLineWidthState
    var shapeDialogHasBorder: Boolean by shapeDialogHasBorderState
    var shapeDialogFillEnabled: Boolean by shapeDialogFillEnabledState
    var shapeDialogFillColor: String by shapeDialogFillColorState
    var shapeDialogShowLabel: Boolean by shapeDialogShowLabelState
    var promptShapePropsOnCreate: Boolean by promptShapePropsOnCreateState
    var showGroupEditDialog: Boolean by showGroupEditDialogState
    var groupEditColor: String by groupEditColorState
    var groupEditLineWidth: Float by groupEditLineWidthState
    /**
     * Like every property here, assigning null or a new Offset goes straight to the backing state
     * with no checks.
     */
    var pendingPinCoords: Offset? by pendingPinCoordsState
}
