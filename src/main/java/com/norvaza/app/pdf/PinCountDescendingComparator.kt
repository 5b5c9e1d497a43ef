/*
 * Sorts pin legend entries by descending count; arguments that are not PinLegendEntry throw
 * ClassCastException.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class PinCountDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as PinLegendEntry).count, (a as PinLegendEntry).count)
}
