/*
 * Stand-in for android.graphics.pdf.PdfDocument on the Robolectric host, where its native side
 * does not run: a shadow that gives each started page a Canvas on a white bitmap of the page's
 * size (one pixel per point) and writes the finished pages with Apache PDFBox as a PDF of image
 * pages of the same sizes.
 */
package com.norvaza.app.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.FilterOutputStream
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    private val finishedPages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var currentPage: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    @Implementation
    fun __constructor__() {
    }

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        pageInfo.contentRect?.let { content ->
            canvas.clipRect(content)
            canvas.translate(content.left.toFloat(), content.top.toFloat())
        }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        currentPage = page
        currentBitmap = bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === currentPage) { "invalid page" }
        finishedPages.add(page.info to currentBitmap!!)
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
        currentPage = null
        currentBitmap = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "current page not finished!" }
        PDDocument().use { doc ->
            for ((info, bitmap) in finishedPages) {
                val w = info.pageWidth.toFloat()
                val h = info.pageHeight.toFloat()
                val pdPage = PDPage(PDRectangle(w, h))
                doc.addPage(pdPage)
                // Unlike the platform PdfDocument, which writes the canvas drawing as PDF content,
                // this stub embeds each finished page as a lossless raster image at one pixel per
                // point. Text and vector shapes are therefore not kept as such in the output.
                val image = LosslessFactory.createFromImage(doc, toImage(bitmap))
                PDPageContentStream(doc, pdPage).use { it.drawImage(image, 0f, 0f, w, h) }
            }
            // PDFBox closes the stream it saves to; PdfDocument leaves closing to the caller.
            doc.save(object : FilterOutputStream(out) {
                override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                override fun close() = out.flush()
            })
        }
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = finishedPages.map { it.first }

    @Implementation
    fun close() {
        if (closed) return
        closed = true
        finishedPages.forEach { it.second.recycle() }
        finishedPages.clear()
        currentBitmap?.recycle()
        currentBitmap = null
        currentPage = null
    }

    private fun toImage(bitmap: Bitmap): BufferedImage {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
    }
}
