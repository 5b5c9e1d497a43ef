/*
 * Names one annotation on the active page: its kind ("pin", "text", "photo" or "shape") and its
 * index in the matching list of PageAnnotations, so it stays right only until that list changes.
 */
package com.norvaza.app.ui

internal data class SelectedElementRef(
    val type: String,
    val index: Int,
)
