/*
 * Renders a single PDF page to Android bitmaps, pulls positioned text runs from it, guesses the
 * colours and border box around a run, and draws annotations onto a page image. loadBlueprintPage
 * uses the platform PdfRenderer, while text extraction goes through PDFBox, so the PDFBox resource
 * loader is set up once in init. The bitmaps and text items are then paired by callers:
 * detectCellProperties samples a bitmap at text-item coordinates, and renderAnnotatedBitmap copies
 * a page image before drawing on it. Heavy file work runs on Dispatchers.IO through the suspend
 * entry points.
 */
package com.norvaza.app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class BlueprintPdfEngine(private val context: Context) {

    /**
     * The bitmap filter flag smooths sampling when this paint draws a scaled page bitmap.
     */
    val bitmapFilterPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    private val reusablePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val reusableTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // PDFBox on Android needs this loader initialised before PDDocument is used; runCatching
        // drops any exception so constructing the engine never fails.
        runCatching { PDFBoxResourceLoader.init(context.applicationContext) }
    }

    suspend fun loadBlueprintPage(file: File, pageNumber: Int = 1): RenderedBlueprintPage =
        withContext(Dispatchers.IO) {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(fd)
            renderer.use { r ->
                if (r.pageCount < 1) throw IllegalArgumentException("Səhifə aşkar edilmədi")
                if (pageNumber < 1 || pageNumber > r.pageCount) {
                    throw IllegalArgumentException("$pageNumber görmürsünüz (səhifə sayı: ${r.pageCount})")
                }

                // PdfRenderer pages are 0-based while pageNumber is 1-based and was range-checked
                // above.
                val page = r.openPage(pageNumber - 1)
                // PdfRenderer reports page size in points; clamping to 1 keeps later divisions and
                // bitmap sizes above zero.
                val pdfWpt = page.width.coerceAtLeast(1)
                val pdfHpt = page.height.coerceAtLeast(1)
                val widthPx = (pdfWpt * PDF_VIEWPORT_SCALE).roundToInt()
                val heightPx = (pdfHpt * PDF_VIEWPORT_SCALE).roundToInt()

                val vbWpt = viewBoxLongSidePt(pdfWpt, pdfHpt)

                // With vbWpt being a point length, this product is large for any real page, so the
                // cap below normally decides the size. For a 612×792 pt page: widthPx 918,
                // heightPx 1188, 918×2376 exceeds 3600, so the scale becomes 3600/1188 ≈ 3.03,
                // giving about 2782×3600.
                val scaleHiRes = vbWpt * 3f
                val scaledDownHiRes =
                    if (max(widthPx * scaleHiRes, heightPx * scaleHiRes) > MAX_HIRES_TEXTURE_PX) {
                        MAX_HIRES_TEXTURE_PX / max(widthPx, heightPx)
                    } else {
                        scaleHiRes
                    }
                // A floor of 4 px keeps createBitmap from receiving a zero or tiny size.
                val wHi = max(4, (widthPx * scaledDownHiRes).roundToInt())
                val hHi = max(4, (heightPx * scaledDownHiRes).roundToInt())

                val hiRes = Bitmap.createBitmap(wHi, hHi, Bitmap.Config.ARGB_8888).apply {
                    // PdfRenderer draws onto the existing pixels, so pre-filling with white keeps
                    // areas without page content from staying transparent.
                    eraseColor(Color.WHITE)
                }
                val m1 = Matrix()
                // The matrix scales rendering by the ratio between the final bitmap and the 1.5×
                // viewport size on each axis.
                val sx1 = wHi.toFloat() / widthPx.coerceAtLeast(1)
                val sy1 = hHi.toFloat() / heightPx.coerceAtLeast(1)
                m1.setScale(sx1, sy1)

                page.render(hiRes, null, m1, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()

                val scaleLoRes = vbWpt
                val dLr =
                    max(1, (widthPx * scaleLoRes).roundToInt()) to max(1, (heightPx * scaleLoRes).roundToInt())
                // Equals pdfWpt×1.5×wHi/widthPx, which rounds to about wHi, so the drawing size
                // tracks the high-res bitmap size.
                val dviewHiWpt =
                    ((pdfWpt * PDF_VIEWPORT_SCALE * (wHi.toFloat() / widthPx)).roundToInt())
                val dvlweHiHpt =
                    ((pdfHpt * PDF_VIEWPORT_SCALE * (hHi.toFloat() / heightPx)).roundToInt())

                val wLr = dviewHiWpt
                val hLr = dvlweHiHpt

                val lowRes =
                    Bitmap.createScaledBitmap(hiRes, dLr.first.coerceAtLeast(2), dLr.second.coerceAtLeast(2), true)

                // The returned bitmaps are immutable copies, so drawing on them needs another
                // mutable copy, as renderAnnotatedBitmap makes.
                return@withContext RenderedBlueprintPage(
                    hiResBitmap = hiRes.copy(Bitmap.Config.ARGB_8888, false),
                    lowResBitmap = lowRes.copy(Bitmap.Config.ARGB_8888, false),
                    viewportWidthPx = wHi,
                    viewportHeightPx = hHi,
                    viewportViewBoxWpt = scaleLoRes,
                    drawingWidthPx = wLr,
                    drawingHeightPx = hLr,
                    exportLongerSidePt = scaleLoRes,
                    pageNumber = pageNumber,
                )
            }
        }

    /**
     * Returns the longer page side in points, used as the scale base above.
     */
    private fun viewBoxLongSidePt(wpt: Int, hpt: Int): Float = max(wpt, hpt).toFloat()

    /**
     * PDFBox parsing is blocking file work, so it is moved to the IO dispatcher.
     */
    suspend fun extractPdfTextItemsAsync(pdfFile: File, pageNumber1Based: Int): List<PdfTextItem> =
        withContext(Dispatchers.IO) {
            extractPdfTextItems(pdfFile, pageNumber1Based)
        }

    private fun extractPdfTextItems(pdfFile: File, pageNumber1Based: Int): List<PdfTextItem> {
        val rawItems = ArrayList<PdfTextItem>()
        try {
            PDDocument.load(pdfFile).use { doc ->
                if (pageNumber1Based < 1 || pageNumber1Based > doc.numberOfPages) return emptyList()
                val stripper = object : PDFTextStripper() {
                    // Each glyph position is stored as its own item and the run text argument is
                    // ignored; the merge pass below rebuilds words.
                    override fun writeString(text: String, textPositions: List<TextPosition>) {
                        for (pos in textPositions) {
                            val dirRad = Math.toRadians(pos.dir.toDouble()).toFloat()
                            rawItems.add(
                                PdfTextItem(
                                    str = pos.unicode,
                                    x = pos.xDirAdj,
                                    y = pos.yDirAdj,
                                    width = pos.widthDirAdj,
                                    height = pos.heightDir,
                                    fontHeight = pos.fontSizeInPt.takeIf { it > 0f } ?: pos.heightDir,
                                    angleRad = dirRad,
                                    angleDeg = Math.toDegrees(dirRad.toDouble()).roundToInt()
                                )
                            )
                        }
                    }
                }
                // Restricting start and end to one page makes getText fill rawItems only for that
                // page; its string result is discarded.
                stripper.startPage = pageNumber1Based
                stripper.endPage = pageNumber1Based
                stripper.getText(doc)
            }
        } catch (e: Exception) {
            // Any load or parse failure yields an empty list, the same as a page with no text.
            e.printStackTrace()
            return emptyList()
        }

        if (rawItems.isEmpty()) return emptyList()
        // Eyni istiqamətdə, eyni xətt üzərində yaxın duran parçaları bir elementdə birləşdirir.
        val merged = ArrayList<PdfTextItem>(rawItems.size / 3 + 1)
        // Copies are taken because str and width are mutated while merging, which keeps rawItems
        // unchanged.
        var cur = rawItems[0].copy()

        for (i in 1 until rawItems.size) {
            val cand = rawItems[i]
            val cosA = Math.cos(cur.angleRad.toDouble()).toFloat()
            val sinA = Math.sin(cur.angleRad.toDouble()).toFloat()
            val dx = cand.x - cur.x
            val dy = cand.y - cur.y
            // Projects the offset onto the current item's direction: u runs along the baseline and
            // v across it. Only consecutive items in stripper order are compared.
            val u = dx * cosA + dy * sinA
            val v = -dx * sinA + dy * cosA
            val gap = u - cur.width

            val sameDir = abs(cand.angleDeg - cur.angleDeg) <= 2
            val sameFont = abs(cand.fontHeight - cur.fontHeight) <= 3f
            val sameBase = abs(v) <= 3f
            // Example at angle 0 with cur at x=100, width 20, fontHeight 10: a candidate at x=125
            // gives u=25 and gap=5, which is within -2..14, so it merges.
            val closeX = gap >= -2f && gap <= cur.fontHeight * 1.4f

            if (sameDir && sameFont && sameBase && closeX) {
                // In that example the gap 5 exceeds 1.8, so a space is inserted and width becomes
                // max(20, 25+width of candidate), while cur.x keeps the first glyph's origin.
                val sep = if (gap > cur.fontHeight * 0.18f) " " else ""
                cur.str += sep + cand.str
                cur.width = max(cur.width, u + cand.width)
            } else {
                merged.add(cur)
                cur = cand.copy()
            }
        }
        merged.add(cur)
        return merged
    }

    /**
     * Local coordinates are rotated by the item's angle around its baseline origin, with negative
     * ly above the baseline. Lookups treat item coordinates as pixel coordinates of bgBitmap, so
     * the bitmap must share that scale.
     */
    fun detectCellProperties(bgBitmap: Bitmap, item: PdfTextItem): CellProperties {
        val defaults = CellProperties(
            bgColor = "#ffffff",
            textColor = "#0000cc",
            showBorder = true,
            borderColor = "#0000cc",
            borderWidth = 3f,
            offsetX = -8f,
            offsetW = item.width + 8f,
            offsetY = -item.fontHeight - 5f,
            offsetH = 5f
        )

        val angleRad = item.angleRad
        val cosA = Math.cos(angleRad.toDouble()).toFloat()
        val sinA = Math.sin(angleRad.toDouble()).toFloat()

        fun getPixelAtLocal(lx: Float, ly: Float): Int? {
            val cx = (item.x + lx * cosA - ly * sinA).roundToInt()
            val cy = (item.y + lx * sinA + ly * cosA).roundToInt()
            if (cx in 0 until bgBitmap.width && cy in 0 until bgBitmap.height) {
                return bgBitmap.getPixel(cx, cy)
            }
            // Points outside the bitmap give null, which every caller skips.
            return null
        }

        fun isBorderPixel(r: Int, g: Int, b: Int, p: Int?): Boolean {
            if (p == null) return false
            val diff = abs(Color.red(p) - r) + abs(Color.green(p) - g) + abs(Color.blue(p) - b)
            // Summed RGB difference above 50 counts as an edge; for a white background a grey of
            // 200,200,200 gives 165.
            return diff > 50
        }

        val colorMap = HashMap<Int, Int>()
        var maxCount = 0
        var dominantColor = Color.WHITE

        // The grid covers the text box plus an 8-unit margin left and right and 6 above and below,
        // with at least 2 units between samples.
        val stepX = max(2f, item.width / 12f)
        val stepY = max(2f, item.fontHeight / 6f)

        var lx = -8f
        while (lx <= item.width + 8f) {
            var ly = -item.fontHeight - 6f
            while (ly <= 6f) {
                val p = getPixelAtLocal(lx, ly)
                if (p != null) {
                    // Channels are quantised to steps of 8 so near-identical shades share one
                    // bucket, while dominantColor keeps the exact pixel that first made its bucket
                    // lead.
                    val qr = (Color.red(p) / 8) * 8
                    val qg = (Color.green(p) / 8) * 8
                    val qb = (Color.blue(p) / 8) * 8
                    val key = Color.rgb(qr, qg, qb)
                    val count = (colorMap[key] ?: 0) + 1
                    colorMap[key] = count
                    if (count > maxCount) {
                        maxCount = count
                        dominantColor = p
                    }
                }
                ly += stepY
            }
            lx += stepX
        }

        val domR = Color.red(dominantColor)
        val domG = Color.green(dominantColor)
        val domB = Color.blue(dominantColor)
        val bgHex = String.format("#%02x%02x%02x", domR, domG, domB)

        var maxDiff = 0
        var textHex = "#0000cc"

        // ty walks along the baseline and tx up through the glyph height; they are passed in that
        // order as local x and y.
        var ty = 0f
        while (ty <= item.width) {
            var tx = -item.fontHeight
            while (tx <= 0f) {
                val p = getPixelAtLocal(ty, tx)
                if (p != null) {
                    val dr = Color.red(p)
                    val dg = Color.green(p)
                    val db = Color.blue(p)
                    val diff = abs(dr - domR) + abs(dg - domG) + abs(db - domB)
                    // The pixel furthest from the background wins, but only past a difference of
                    // 60, otherwise the default text colour stays.
                    if (diff > maxDiff && diff > 60) {
                        maxDiff = diff
                        textHex = String.format("#%02x%02x%02x", dr, dg, db)
                    }
                }
                tx += 2f
            }
            ty += 2f
        }

        val midY = -item.fontHeight / 2f
        val midX = item.width / 2f

        var dynLeft = -8f
        var dynRight = item.width + 8f
        var dynTop = -item.fontHeight - 5f
        var dynBottom = 5f

        var borderHex = textHex

        // Each scan starts just outside the text box at mid-height or mid-width and stops at the
        // first edge pixel, leaving the default margin when none is found within range.
        for (bX in -2 downTo -75) {
            val p = getPixelAtLocal(bX.toFloat(), midY)
            if (isBorderPixel(domR, domG, domB, p) && p != null) {
                dynLeft = bX.toFloat()
                // Only the left scan sets the border colour; otherwise it stays equal to the
                // detected text colour.
                borderHex = String.format("#%02x%02x%02x", Color.red(p), Color.green(p), Color.blue(p))
                break
            }
        }

        for (bX in (item.width.toInt() + 2)..(item.width.toInt() + 75)) {
            val p = getPixelAtLocal(bX.toFloat(), midY)
            if (isBorderPixel(domR, domG, domB, p)) {
                dynRight = bX.toFloat()
                break
            }
        }

        for (bY in (-item.fontHeight.toInt() - 2) downTo (-item.fontHeight.toInt() - 45)) {
            val p = getPixelAtLocal(midX, bY.toFloat())
            if (isBorderPixel(domR, domG, domB, p)) {
                dynTop = bY.toFloat()
                break
            }
        }

        for (bY in 2..45) {
            val p = getPixelAtLocal(midX, bY.toFloat())
            if (isBorderPixel(domR, domG, domB, p)) {
                dynBottom = bY.toFloat()
                break
            }
        }

        // offsetW and offsetH here hold the local positions of the right and bottom edges,
        // matching how the defaults are built.
        return defaults.copy(
            bgColor = bgHex,
            textColor = textHex,
            showBorder = true,
            borderColor = borderHex,
            offsetX = dynLeft,
            offsetW = dynRight,
            offsetY = dynTop,
            offsetH = dynBottom
        )
    }

    /** Statik şəkil üstünə annotasiyaları Android [Canvas] ilə çəkir, sonra lazım olsa güzgüləyir və döndərir. */
    fun renderAnnotatedBitmap(
        bgBitmap: Bitmap,
        annotations: PageAnnotations,
        scaleRatio: Double?,
        rotationAngle: Int = 0,
        mirrorHorizontal: Boolean = false,
        highlightUserId: Int? = null,
        projectName: String? = null,
        drawingName: String? = null
    ): Bitmap {
        // Drawing on a mutable copy leaves the caller's bitmap untouched.
        val result = bgBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        drawAnnotationsOnAndroidCanvas(
            canvas,
            annotations,
            scaleRatio,
            rotationAngle,
            mirrorHorizontal,
            highlightUserId,
            projectName = projectName,
            drawingName = drawingName,
            canvasWidth = result.width.toFloat(),
            canvasHeight = result.height.toFloat(),
        )
        // Annotations are drawn before any transform, so they rotate and mirror together with the
        // page image.
        if (rotationAngle == 0 && !mirrorHorizontal) return result
        val m = Matrix()
        // postScale then postRotate applies the mirror first, both about the centre; createBitmap
        // sizes the output to the transformed bounds, so 90° swaps width and height.
        if (mirrorHorizontal) m.postScale(-1f, 1f, result.width / 2f, result.height / 2f)
        if (rotationAngle != 0)
            m.postRotate(rotationAngle.toFloat(), result.width / 2f, result.height / 2f)
        return Bitmap.createBitmap(result, 0, 0, result.width, result.height, m, true)
    }

    fun encodeBitmapToDataUrlPng(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        // NO_WRAP keeps the Base64 text on one line, which a data URL requires.
        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$b64"
    }

    companion object {
        /**
         * Upper limit in pixels for the longer side of the high-res render.
         */
        const val MAX_HIRES_TEXTURE_PX = 3600f

        /**
         * Multiplier from PDF points to viewport pixels.
         */
        const val PDF_VIEWPORT_SCALE = 1.5f

        private val boundsMeasurePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }
}
