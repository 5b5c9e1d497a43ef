/*
 * An alignment guide between the element being placed or dragged and the element it lines up
 * with: the target's geometry, the dragged element's centre and box, whether the shared axis is
 * horizontal, the distance between the two centres and every element on the same axis line.
 */
package com.norvaza.app.ui

internal data class SmartAlignmentGuide(
    val targetGeometry: ElementGeometry,
    val draggingCenterX: Float,
    val draggingCenterY: Float,
    val draggingLeft: Float,
    val draggingTop: Float,
    val draggingRight: Float,
    val draggingBottom: Float,
    val isHorizontalAlign: Boolean,
    val isSelected: Boolean,
    val distanceDelta: Float,
    val relatedGeometries: List<ElementGeometry>,
)
