/*
 * The box of one annotation in page coordinates, with its centre and a size floored per kind, and
 * the kindKey ("shape:<type>", "pin:<baseType>", "text" or "photo") that same-kind matching
 * compares.
 */
package com.norvaza.app.ui

internal data class ElementGeometry(
    val ref: SelectedElementRef,
    val kindKey: String,
    val centerX: Float,
    val centerY: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val width: Float,
    val height: Float,
)
