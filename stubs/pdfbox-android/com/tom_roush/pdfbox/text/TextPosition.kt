/*
 * Stand-in for pdfbox-android's com.tom_roush.pdfbox.text.TextPosition (the library is not
 * served): one glyph's text and position, read from Apache PDFBox's TextPosition.
 */
package com.tom_roush.pdfbox.text

class TextPosition internal constructor(private val position: org.apache.pdfbox.text.TextPosition) {

    /** The glyph's text. */
    val unicode: String
        get() = position.unicode

    /** Text direction in degrees (0, 90, 180 or 270). */
    val dir: Float
        get() = position.dir

    /** X of the glyph origin on the page as shown (page rotation applied), from its left edge. */
    val x: Float
        get() = position.x

    /** Y of the glyph baseline on the page as shown (page rotation applied), from its top edge. */
    val y: Float
        get() = position.y

    /** The page's rotation in degrees. */
    val rotation: Int
        get() = position.rotation

    val widthDirAdj: Float
        get() = position.widthDirAdj

    val heightDir: Float
        get() = position.heightDir

    /** Font size in points, including the text matrix scaling. */
    val fontSizeInPt: Float
        get() = position.fontSizeInPt
}
