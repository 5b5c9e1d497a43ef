/*
 * Width and height of an output PDF page in points.
 */
package com.norvaza.app.pdf

data class PageSize(
    val width: Int,
    val height: Int,
)
