/*
 * Sorts shape legend entries by descending count.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class ShapeCountDescendingComparator : Comparator<ShapeLegendEntry> {
    override fun compare(a: ShapeLegendEntry, b: ShapeLegendEntry): Int =
        compareValues(b.count, a.count)
}
