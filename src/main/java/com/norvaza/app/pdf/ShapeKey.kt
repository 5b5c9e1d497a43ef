/*
 * Generated equality covers all six fields, including the nullable fillColorHex.
 */
package com.norvaza.app.pdf

data class ShapeKey(
    val kind: String,
    val customName: String,
    val colorHex: String,
    val fillColorHex: String?,
    val filled: Boolean,
    val hasBorder: Boolean,
)
