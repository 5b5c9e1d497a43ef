/*
 * Orders values by Offset x only.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset

import java.util.Comparator

/** Compares two [Offset] by X. */
class OffsetXComparator : Comparator<Offset> {
    override fun compare(a: Offset, b: Offset): Int =
        kotlin.comparisons.compareValues(a.x, b.x)
}
