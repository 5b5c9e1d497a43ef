/*
 * Holds one shape legend row, sorted by count then label; totalMeters defaults to null.
 */
package com.norvaza.app.pdf

data class ShapeLegendEntry(
    val kind: String,
    val label: String,
    val colorHex: String,
    val fillColorHex: String?,
    val filled: Boolean,
    val hasBorder: Boolean,
    val count: Int,
    val totalMeters: Double? = null,
)
