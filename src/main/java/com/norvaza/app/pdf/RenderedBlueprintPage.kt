/*
 * One PDF page rendered by loadBlueprintPage: the high-res bitmap annotations are drawn on, a
 * low-res copy, the sizes in pixels, the page's longer side in points, and its 1-based number.
 */
package com.norvaza.app.pdf

import android.graphics.Bitmap

data class RenderedBlueprintPage(
    val hiResBitmap: Bitmap,
    val lowResBitmap: Bitmap,
    val viewportWidthPx: Int,
    val viewportHeightPx: Int,
    val viewportViewBoxWpt: Float,
    val drawingWidthPx: Int,
    val drawingHeightPx: Int,
    val exportLongerSidePt: Float,
    val pageNumber: Int,
)
