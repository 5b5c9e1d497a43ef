/*
 * Sorts shape legend entries by descending count; arguments that are not ShapeLegendEntry throw
 * ClassCastException.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class ShapeCountDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ShapeLegendEntry).count, (a as ShapeLegendEntry).count)
}
