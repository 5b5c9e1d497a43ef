/*
 * Orders values by Offset x only; casting T means any non-Offset argument throws
 * ClassCastException.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset

import java.util.Comparator

/** Compares two [Offset] by X. */
class OffsetXComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        kotlin.comparisons.compareValues((a as Offset).x, (b as Offset).x)
}
