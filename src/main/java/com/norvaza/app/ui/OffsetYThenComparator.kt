/*
 * Uses the wrapped comparator first and breaks its ties by Offset y; wrapping the x comparator
 * puts (1,2) before (1,5).
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset

import java.util.Comparator

class OffsetYThenComparator(private val prev: Comparator<Offset>) : Comparator<Offset> {
    override fun compare(a: Offset, b: Offset): Int {
        val base = prev.compare(a, b)
        return if (base != 0) base else kotlin.comparisons.compareValues(a.y, b.y)
    }
}
