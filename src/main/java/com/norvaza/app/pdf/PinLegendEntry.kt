/*
 * Holds one pin legend row; PinCountDescendingComparator sorts rows by its count.
 */
package com.norvaza.app.pdf

data class PinLegendEntry(
    val baseType: String,
    val colorHex: String,
    val count: Int,
)
