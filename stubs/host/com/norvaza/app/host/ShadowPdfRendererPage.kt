/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page on the Robolectric host: reports the page size
 * in points and renders the page with Apache PDFBox into the given Bitmap, through the given
 * transform (page points to bitmap pixels; none fits the page to the clip or bitmap) and only
 * inside the given clip, drawn over the bitmap's existing pixels.
 */
package com.norvaza.app.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0
    private var closed = false

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.renderer = Shadow.extract(renderer)
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = sizePt().first

    @Implementation
    fun getHeight(): Int = sizePt().second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Already closed" }
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        if (clip.isEmpty) return
        val toPixels = if (transform != null) {
            val v = FloatArray(9)
            transform.getValues(v)
            AffineTransform(
                v[Matrix.MSCALE_X].toDouble(), v[Matrix.MSKEW_Y].toDouble(),
                v[Matrix.MSKEW_X].toDouble(), v[Matrix.MSCALE_Y].toDouble(),
                v[Matrix.MTRANS_X].toDouble(), v[Matrix.MTRANS_Y].toDouble()
            )
        } else {
            val (wPt, hPt) = sizePt()
            AffineTransform(
                clip.width().toDouble() / wPt, 0.0, 0.0, clip.height().toDouble() / hPt,
                clip.left.toDouble(), clip.top.toDouble()
            )
        }

        // PDFBox draws the page into a transparent image, which is then laid over the bitmap.
        val image = BufferedImage(destination.width, destination.height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.clipRect(clip.left, clip.top, clip.width(), clip.height())
        g.transform(toPixels)
        PDFRenderer(renderer.openDocument()).renderPageToGraphics(index, g, 1f)
        g.dispose()

        val w = clip.width()
        val h = clip.height()
        val src = IntArray(w * h)
        image.getRGB(clip.left, clip.top, w, h, src, 0, w)
        val dst = IntArray(w * h)
        destination.getPixels(dst, 0, w, clip.left, clip.top, w, h)
        for (i in dst.indices) dst[i] = sourceOver(src[i], dst[i])
        destination.setPixels(dst, 0, w, clip.left, clip.top, w, h)
    }

    @Implementation
    fun close() {
        closed = true
    }

    /** Page size in points as shown, so a page rotated by 90 or 270 reports its sides swapped. */
    private fun sizePt(): Pair<Int, Int> {
        val page = renderer.openDocument().getPage(index)
        val box = page.cropBox
        val w = box.width.toInt()
        val h = box.height.toInt()
        return if (page.rotation % 180 == 0) Pair(w, h) else Pair(h, w)
    }

    private fun sourceOver(src: Int, dst: Int): Int {
        val sa = src ushr 24
        if (sa == 255) return src
        if (sa == 0) return dst
        val da = dst ushr 24
        val outA = sa + da * (255 - sa) / 255
        if (outA == 0) return 0
        fun channel(shift: Int): Int {
            val s = (src shr shift) and 0xff
            val d = (dst shr shift) and 0xff
            return (s * sa + d * da * (255 - sa) / 255) / outA
        }
        return (outA shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
