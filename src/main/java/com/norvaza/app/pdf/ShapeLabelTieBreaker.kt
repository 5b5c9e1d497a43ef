/*
 * Runs another comparator first; only shape entries it ranks equal are then ordered by label.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class ShapeLabelTieBreaker(private val previousComparator: Comparator<ShapeLegendEntry>) : Comparator<ShapeLegendEntry> {
    override fun compare(a: ShapeLegendEntry, b: ShapeLegendEntry): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // Ascending, case-sensitive; equal labels still tie.
        return compareValues(a.label, b.label)
    }
}
