/*
 * Runs another comparator first; only pin entries it ranks equal are then ordered by base type.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class PinBaseTypeTieBreaker<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // Ascending, case-sensitive String order.
        return compareValues((a as PinLegendEntry).baseType, (b as PinLegendEntry).baseType)
    }
}
