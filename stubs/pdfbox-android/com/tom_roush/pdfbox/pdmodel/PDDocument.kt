/*
 * Stand-in for pdfbox-android's com.tom_roush.pdfbox.pdmodel.PDDocument (the library is not
 * served): a loaded PDF document, handing on to Apache PDFBox's org.apache.pdfbox PDDocument.
 */
package com.tom_roush.pdfbox.pdmodel

import java.io.Closeable
import java.io.File

class PDDocument private constructor(internal val document: org.apache.pdfbox.pdmodel.PDDocument) : Closeable {

    val numberOfPages: Int
        get() = document.numberOfPages

    override fun close() {
        document.close()
    }

    companion object {
        /** Parses the PDF file; throws IOException when it is not a readable PDF. */
        @JvmStatic
        fun load(file: File): PDDocument = PDDocument(org.apache.pdfbox.pdmodel.PDDocument.load(file))
    }
}
