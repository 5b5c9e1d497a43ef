package com.norvaza.app.ui

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation

// ──────────────────────────────────────────────
// Group drag/transform snapshot
// ──────────────────────────────────────────────

internal data class GroupTransformSnapshot(
    val refs: Set<SelectedElementRef>,
    val initBounds: RectF,
    val pins: Map<Int, PinAnnotation>,
    val photos: Map<Int, PhotoAnnotation>,
    val texts: Map<Int, Pair<TextAnnotation, Offset>>,
    val shapes: Map<Int, ShapeAnnotation>,
)
