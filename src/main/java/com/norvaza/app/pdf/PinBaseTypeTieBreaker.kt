/*
 * Runs another comparator first; only pin entries it ranks equal are then ordered by base type.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class PinBaseTypeTieBreaker(private val previousComparator: Comparator<PinLegendEntry>) : Comparator<PinLegendEntry> {
    override fun compare(a: PinLegendEntry, b: PinLegendEntry): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // Ascending, case-sensitive String order.
        return compareValues(a.baseType, b.baseType)
    }
}
