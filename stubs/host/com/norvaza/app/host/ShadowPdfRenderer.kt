/*
 * Stand-in for android.graphics.pdf.PdfRenderer on the Robolectric host, where its native side
 * does not run: a shadow that opens the ParcelFileDescriptor's PDF with Apache PDFBox and reports
 * its page count. Pages are served by ShadowPdfRendererPage.
 */
package com.norvaza.app.host

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var realRenderer: PdfRenderer

    private var input: ParcelFileDescriptor? = null

    /** The open document; null once closed. */
    internal var document: PDDocument? = null
        private set

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open (the renderer owns it until close), so the stream over it is
        // not closed here. PDFBox throws IOException for data that is not a PDF, as PdfRenderer does.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = PDDocument.load(bytes)
        this.input = input
    }

    @Implementation
    fun getPageCount(): Int = openDocument().numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until openDocument().numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() {
        document?.close()
        document = null
        input?.close()
        input = null
    }

    internal fun openDocument(): PDDocument = checkNotNull(document) { "Already closed" }
}
