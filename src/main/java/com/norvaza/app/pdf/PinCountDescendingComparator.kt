/*
 * Sorts pin legend entries by descending count.
 */
package com.norvaza.app.pdf

import java.util.Comparator

class PinCountDescendingComparator : Comparator<PinLegendEntry> {
    override fun compare(a: PinLegendEntry, b: PinLegendEntry): Int =
        compareValues(b.count, a.count)
}
