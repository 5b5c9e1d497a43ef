/*
 * Reads PDF bytes held in memory with the platform PdfRenderer: page sizes in pixels (points times
 * the engine's viewport scale) and single pages rendered to bitmaps. PdfRenderer needs a seekable
 * file, so the bytes are written to a temporary file for each call and deleted afterwards.
 */
package com.norvaza.app.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.math.roundToInt

object PdfInMemoryTool {

    /**
     * Returns each page's size in pixels, or an empty list when the bytes are not read as a PDF.
     */
    fun getPageSizesPx(bytes: ByteArray): List<Pair<Int, Int>> =
        withRenderer(bytes) { renderer ->
            (0 until renderer.pageCount).map { i ->
                renderer.openPage(i).use { page ->
                    Pair(
                        (page.width * BlueprintPdfEngine.PDF_VIEWPORT_SCALE).roundToInt().coerceAtLeast(1),
                        (page.height * BlueprintPdfEngine.PDF_VIEWPORT_SCALE).roundToInt().coerceAtLeast(1)
                    )
                }
            }
        } ?: emptyList()

    /**
     * Renders the 0-based page onto a white bitmap of the given size, the page scaled to fill it;
     * null when the bytes or the index cannot be rendered.
     */
    fun renderPdfByteArrayPageToBitmapSync(bytes: ByteArray, pageIndex: Int, width: Int, height: Int): Bitmap? =
        withRenderer(bytes) { renderer ->
            renderer.openPage(pageIndex).use { page ->
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                // Without a transform PdfRenderer fits the whole page to the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }

    private fun <T> withRenderer(bytes: ByteArray, block: (PdfRenderer) -> T): T? {
        val tmp = File.createTempFile("pdf_in_memory", ".pdf")
        return try {
            tmp.writeBytes(bytes)
            val fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
            // The renderer owns the descriptor once it opens; bytes it rejects leave it to us.
            val renderer = try {
                PdfRenderer(fd)
            } catch (e: Exception) {
                fd.close()
                throw e
            }
            renderer.use(block)
        } catch (e: Exception) {
            null
        } finally {
            tmp.delete()
        }
    }
}
