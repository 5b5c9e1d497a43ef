/*
 * Runs another comparator first; only shape entries it ranks equal are then ordered by label.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class ShapeLabelTieBreaker<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // Ascending, case-sensitive; equal labels still tie.
        return compareValues((a as ShapeLegendEntry).label, (b as ShapeLegendEntry).label)
    }
}
