/*
 * A chain of existing line shapes that a newly drawn segment closes into a polygon: the indices
 * of those lines, the refined corner vertices in order, and the two corners where the new segment
 * meets the chain.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset

internal data class ClosedLineLoopMatch(
    val shapeIndices: List<Int>,
    val vertices: List<Offset>,
    val lastCorner: Offset,
    val firstCorner: Offset,
)
