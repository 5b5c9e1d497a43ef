/*
 * Stand-in for pdfbox-android's com.tom_roush.pdfbox.text.PDFTextStripper (the library is not
 * served). getText runs Apache PDFBox's PDFTextStripper over the page range and hands every run it
 * writes, with its glyph positions, to writeString, which subclasses override.
 */
package com.tom_roush.pdfbox.text

import com.tom_roush.pdfbox.pdmodel.PDDocument

open class PDFTextStripper {

    /** First page to extract, 1-based. */
    var startPage: Int = 1

    /** Last page to extract, 1-based and inclusive. */
    var endPage: Int = Int.MAX_VALUE

    private val collected = StringBuilder()

    /** Extracts the text of the page range; runs pass through writeString on the way. */
    fun getText(doc: PDDocument): String {
        collected.setLength(0)
        val outer = this
        val stripper = object : org.apache.pdfbox.text.PDFTextStripper() {
            override fun writeString(text: String, textPositions: MutableList<org.apache.pdfbox.text.TextPosition>) {
                outer.writeString(text, textPositions.map { TextPosition(it) })
            }

            override fun writeLineSeparator() {
                collected.append(lineSeparator)
            }

            override fun writeWordSeparator() {
                collected.append(wordSeparator)
            }
        }
        stripper.startPage = startPage
        stripper.endPage = endPage
        stripper.getText(doc.document)
        return collected.toString()
    }

    /** Writes one run of text; the default appends it to the result of getText. */
    protected open fun writeString(text: String, textPositions: List<TextPosition>) {
        collected.append(text)
    }
}
