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
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinCatalog
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

class BlueprintPdfEngine(private val context: Context) {

    /**
     * The bitmap filter flag smooths sampling when this paint draws a scaled page bitmap.
     */
    val bitmapFilterPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    init {
        // PDFBox on Android needs this loader initialised before PDDocument is used; runCatching
        // drops any exception so constructing the engine never fails.
        runCatching { PDFBoxResourceLoader.init(context.applicationContext) }
    }

    suspend fun loadBlueprintPage(file: File, pageNumber: Int = 1): RenderedBlueprintPage =
        withContext(Dispatchers.IO) {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // The renderer owns the descriptor once it opens; a file it rejects leaves it to us.
            val renderer = try {
                PdfRenderer(fd)
            } catch (e: Exception) {
                fd.close()
                throw e
            }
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
                // The matrix maps page points to bitmap pixels: the 1.5× viewport scale times the
                // ratio between the final bitmap and the viewport size on each axis.
                val sx1 = wHi.toFloat() / widthPx.coerceAtLeast(1)
                val sy1 = hHi.toFloat() / heightPx.coerceAtLeast(1)
                m1.setScale(sx1 * PDF_VIEWPORT_SCALE, sy1 * PDF_VIEWPORT_SCALE)

                page.render(hiRes, null, m1, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()

                // The low-res bitmap is a third of the high-res scale, as vbWpt * 3f is the
                // high-res base above.
                val scaleLoRes = scaledDownHiRes / 3f
                val dLr =
                    max(1, (widthPx * scaleLoRes).roundToInt()) to max(1, (heightPx * scaleLoRes).roundToInt())
                // Equals pdfWpt×1.5×wHi/widthPx, which rounds to about wHi, so the drawing size
                // tracks the high-res bitmap size.
                val drawingWidthPx =
                    ((pdfWpt * PDF_VIEWPORT_SCALE * (wHi.toFloat() / widthPx)).roundToInt())
                val drawingHeightPx =
                    ((pdfHpt * PDF_VIEWPORT_SCALE * (hHi.toFloat() / heightPx)).roundToInt())

                val lowRes =
                    Bitmap.createScaledBitmap(hiRes, dLr.first.coerceAtLeast(2), dLr.second.coerceAtLeast(2), true)

                // The returned bitmaps are immutable copies, so drawing on them needs another
                // mutable copy, as renderAnnotatedBitmap makes.
                return@withContext RenderedBlueprintPage(
                    hiResBitmap = hiRes.copy(Bitmap.Config.ARGB_8888, false),
                    lowResBitmap = lowRes.copy(Bitmap.Config.ARGB_8888, false),
                    viewportWidthPx = wHi,
                    viewportHeightPx = hHi,
                    viewportViewBoxWpt = vbWpt,
                    drawingWidthPx = drawingWidthPx,
                    drawingHeightPx = drawingHeightPx,
                    exportLongerSidePt = vbWpt,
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
                            // The run's direction on the page as shown (y down), so upward text is 270°.
                            val dirRad = Math.toRadians(((pos.rotation - pos.dir.roundToInt()) % 360 + 360) % 360.0).toFloat()
                            rawItems.add(
                                PdfTextItem(
                                    str = pos.unicode,
                                    x = pos.x,
                                    y = pos.y,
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

        var tx = 0f
        while (tx <= item.width) {
            var ty = -item.fontHeight
            while (ty <= 0f) {
                val p = getPixelAtLocal(tx, ty)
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
                ty += 2f
            }
            tx += 2f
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
            canvasDocWidth = result.width.toFloat(),
            canvasDocHeight = result.height.toFloat(),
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

    /*
     * Draws one page's annotations onto an Android Canvas in a fixed back-to-front order: authorship
     * highlights, filled shapes, texts, pins, stroked line-type shapes, photos, eraser hit areas, the
     * legend, and finally the selection overlay with its handles. All of this happens in one call to
     * drawAnnotationsOnAndroidCanvas. That call works in the canvas's current coordinate space and
     * adds only local save/restore transforms for each item. Texts, pins and photos are
     * counter-rotated by canvasRotationAngle and counter-mirrored so they stay upright, while shapes
     * and lines keep the page orientation. The instance holds two Paint objects that are reset once
     * per call and then reconfigured before each draw, so every draw sees whatever the previous one
     * left set.
     */

    // Native engine that draws page annotations onto an Android Canvas.

    /**
     * Shared by every call on this instance for fills and strokes. Because drawing mutates it
     * throughout, two calls running at once on one instance would overwrite each other's settings.
     */
    private val reusablePaint = Paint()
    /**
     * A separate paint for glyphs, so changes to text size, alignment and typeface do not disturb
     * the shape paint. It is reset at the start of each call, like the other paint.
     */
    private val reusableTextPaint = Paint()

    /**
     * Renders all annotations on an Android Canvas.
     */
    fun drawAnnotationsOnAndroidCanvas(
        canvas: Canvas,
        annotations: PageAnnotations,
        scaleRatio: Double?,
        canvasRotationAngle: Int,
        canvasMirrorHorizontal: Boolean,
        highlightUserId: Int?,
        isEraserActive: Boolean = false,
        selectedType: String? = null,
        selectedIndex: Int? = null,
        selectionManipMode: SelectionManipMode = SelectionManipMode.MOVE,
        inProgressShape: ShapeAnnotation? = null,
        projectName: String? = "Untitled Project",
        drawingName: String? = "Untitled Drawing",
        canvasDocWidth: Float = 0f,
        canvasDocHeight: Float = 0f
    ) {
        // Reuse pre-created paints
        val paint = reusablePaint
        // Clears settings left by the previous call, such as a dash effect or a stroke width,
        // before anything is drawn in this one.
        paint.reset()
        // Assigning flags replaces the whole flag set, so anti-aliasing is the only flag on for
        // every draw in this call.
        paint.flags = Paint.ANTI_ALIAS_FLAG
        val textPaint = reusableTextPaint
        textPaint.reset()
        textPaint.flags = Paint.ANTI_ALIAS_FLAG

        // 0. Draw Authorship Highlights
        // Translucent amber circles around each annotation of the highlighted user.
        if (highlightUserId != null && highlightUserId > 0) {
            // Only a positive id triggers this pass; null, zero or a negative id leaves no
            // highlights.
            paint.style = Paint.Style.FILL
            // Alpha 105 of 255 is about 41 percent, so the annotation underneath stays visible
            // through the disc.
            paint.color = Color.argb(105, 245, 158, 11) // #f59e0b with alpha
            // A fixed 45-unit radius in canvas units, independent of item size or pin scale.
            val highlightRadius = 45f
            
            // Each list is filtered separately, and an item matches only when its userId equals
            // the requested id exactly.
            annotations.pins.filter { it.userId == highlightUserId }.forEach { pin ->
                canvas.drawCircle(pin.x, pin.y, highlightRadius, paint)
            }
            annotations.texts.filter { it.userId == highlightUserId }.forEach { text ->
                canvas.drawCircle(text.x, text.y, highlightRadius, paint)
            }
            annotations.photos.filter { it.userId == highlightUserId }.forEach { photo ->
                canvas.drawCircle(photo.x, photo.y, highlightRadius, paint)
            }
            // Shapes come from annotations.shapes alone, so the in-progress preview added below
            // never gets a highlight.
            annotations.shapes.filter { it.userId == highlightUserId }.forEach { shape ->
                val cx = if (listOf("polygon", "pen").contains(shape.type)) shape.points?.firstOrNull()?.x ?: shape.x else shape.x
                // Polygons and pens are centred on their first point, falling back to s.x and s.y
                // when points is null or empty. Every other type is centred on s.x and s.y, which
                // for a circle is its centre and for a rect is one of its corners.
                val cy = if (listOf("polygon", "pen").contains(shape.type)) shape.points?.firstOrNull()?.y ?: shape.y else shape.y
                canvas.drawCircle(cx, cy, highlightRadius, paint)
            }
        }

        // Incorporate live in-progress shape for real-time previews
        val allShapes = annotations.shapes.toMutableList()
        // Working on a copy leaves the caller's list untouched while the preview passes through
        // both the shape pass and the vector pass. The eraser and selection passes still read
        // annotations.shapes only.
        if (inProgressShape != null) {
            allShapes.add(inProgressShape)
        }

        // 1. Draw Shapes
        for (s in allShapes) {
            // Points is read once into a local so the null checks below can smart-cast it.
            val points = s.points
            // A polygon always counts as a closed point-defined shape, but a line counts only with
            // three or more points. For example, a line with 2 points stays a simple segment and
            // is drawn in the vector pass instead.
            val isPolyWithPoints = when (s.type) {
                "polygon" -> true
                "line" -> points != null && points.isNotEmpty() && points.size >= 3
                else -> false
            }
            // Simple lines, arrows, rulers and pens are skipped here and drawn in the vector pass
            // after the pins. The test at the start of that pass must remain the exact opposite of
            // isPolyWithPoints, or a multi-point line would be drawn twice or not at all.
            if (!isPolyWithPoints && listOf("line", "arrow", "ruler", "pen").contains(s.type)) continue

            // parseHexColor takes a fallback: the stroke falls back to red, and the fill then
            // falls back to this stroke color.
            val baseColor = parseHexColor(s.color, Color.RED)
            // Fill uses its own color when set, otherwise the stroke color
            val fillColorHex = s.fillColor ?: s.color
            val fillBaseCol = parseHexColor(fillColorHex, baseColor)
            // The fill always uses alpha 122 of 255, about 48 percent, whatever alpha the source
            // color had, so the plan stays visible beneath filled shapes.
            val fillCol = Color.argb(
                122,
                Color.red(fillBaseCol),
                Color.green(fillBaseCol),
                Color.blue(fillBaseCol)
            )
            // Widths below 1, including zero, are raised to 1, so a border drawn for an unfilled
            // shape never has zero width.
            paint.strokeWidth = s.lineWidth.coerceAtLeast(1f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            
            // The bounding box comes from the point list for point-defined shapes and from the two
            // stored corners otherwise. For example, x=200 and x2=50 give wMin 50 and wMax 200, so
            // a shape dragged in any direction still yields a valid box.
            val wMin = if (isPolyWithPoints && points != null && points.isNotEmpty()) {
                points.minOf { it.x }
            } else {
                minOf(s.x, s.x2)
            }
            val wMax = if (isPolyWithPoints && points != null && points.isNotEmpty()) {
                points.maxOf { it.x }
            } else {
                maxOf(s.x, s.x2)
            }
            val hMin = if (isPolyWithPoints && points != null && points.isNotEmpty()) {
                points.minOf { it.y }
            } else {
                minOf(s.y, s.y2)
            }
            val hMax = if (isPolyWithPoints && points != null && points.isNotEmpty()) {
                points.maxOf { it.y }
            } else {
                maxOf(s.y, s.y2)
            }
            // Circles rotate and place their label around their stored centre (s.x, s.y); all
            // other types use the middle of the bounding box. For example, a rect from (50,20) to
            // (200,80) pivots at (125,50).
            val sCenterX = if (s.type == "circle") s.x else (wMin + wMax) / 2f
            val sCenterY = if (s.type == "circle") s.y else (hMin + hMax) / 2f
            
            // Saved here and restored after the label, so one shape's rotation never leaks into
            // the next shape or into the later passes.
            canvas.save()
            if (s.rotation != 0f) {
                canvas.rotate(s.rotation, sCenterX, sCenterY)
            }
            
            // An unfilled shape always gets a border, even when lineWidth is 0, so it cannot
            // become invisible. A filled shape with width 0 shows its fill only.
            val hasAnyBorder = s.lineWidth > 0f || !s.fill

            // Draw Filled + Bordered polygon
            if (isPolyWithPoints) {
                // A polygon with fewer than three points draws no fill or outline, though its
                // label can still appear below.
                if (points != null && points.isNotEmpty() && points.size >= 3) {
                    val path = Path()
                    path.moveTo(points[0].x, points[0].y)
                    for (i in 1 until points.size) {
                        path.lineTo(points[i].x, points[i].y)
                    }
                    // Closing the path joins the last point back to the first, so a line drawn
                    // with three or more points renders as a closed area.
                    path.close()
                    
                    // The fill is drawn before the stroke so the border sits on top of the
                    // translucent fill. Every shape type below uses the same order.
                    if (s.fill) {
                        paint.style = Paint.Style.FILL
                        paint.color = fillCol
                        canvas.drawPath(path, paint)
                    }
                    if (hasAnyBorder) {
                        paint.style = Paint.Style.STROKE
                        paint.color = baseColor
                        canvas.drawPath(path, paint)
                    }
                }
            } else if (s.type == "rect") {
                // Uses the normalised box, so reversed corner coordinates still draw the same
                // rectangle.
                if (s.fill) {
                    paint.style = Paint.Style.FILL
                    paint.color = fillCol
                    canvas.drawRect(wMin, hMin, wMax, hMax, paint)
                }
                if (hasAnyBorder) {
                    paint.style = Paint.Style.STROKE
                    paint.color = baseColor
                    canvas.drawRect(wMin, hMin, wMax, hMax, paint)
                }
            } else if (s.type == "circle") {
                // The radius is the distance from the centre to the second point. For example,
                // centre (100,100) and point (130,140) give hypot(30,40) = 50.
                val rx = hypot((s.x2 - s.x).toDouble(), (s.y2 - s.y).toDouble()).toFloat()
                if (s.fill) {
                    paint.style = Paint.Style.FILL
                    paint.color = fillCol
                    canvas.drawCircle(s.x, s.y, rx, paint)
                }
                if (hasAnyBorder) {
                    paint.style = Paint.Style.STROKE
                    paint.color = baseColor
                    canvas.drawCircle(s.x, s.y, rx, paint)
                }
            } else if (s.type == "triangle") {
                // The triangle geometry also receives canvasRotationAngle, which no other shape
                // type here uses.
                val path = buildTrianglePath(s.x, s.y, s.x2, s.y2, s.orientation, canvasRotationAngle)
                if (s.fill) {
                    paint.style = Paint.Style.FILL
                    paint.color = fillCol
                    canvas.drawPath(path, paint)
                }
                if (hasAnyBorder) {
                    paint.style = Paint.Style.STROKE
                    paint.color = baseColor
                    canvas.drawPath(path, paint)
                }
            }

            // Centered white pill label inside the shape
            if (s.name.isNotBlank() && s.showLabel) {
                // A label needs a non-blank name and showLabel. The name is trimmed before
                // measuring so surrounding spaces do not widen the pill.
                val labelText = s.name.trim()
                // The span is the circle's diameter or the larger side of the box, so the label
                // grows with the shape.
                val shapeSpan = if (s.type == "circle") {
                    2f * hypot((s.x2 - s.x).toDouble(), (s.y2 - s.y).toDouble()).toFloat()
                } else {
                    maxOf(wMax - wMin, hMax - hMin)
                }
                // 14 percent of the span, clamped to 12..24. For example, span 100 gives 14, span
                // 50 gives 7 and is raised to 12, and span 300 gives 42 and is capped at 24.
                val lblSize = (shapeSpan * 0.14f).coerceIn(12f, 24f)
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.textSize = lblSize
                textPaint.textAlign = Paint.Align.CENTER
                val tw = textPaint.measureText(labelText)
                // Padding scales with the text size; for size 20, padH is 9 and padV is 5.6.
                val padH = lblSize * 0.45f
                val padV = lblSize * 0.28f
                // The box runs from 0.83 of the text size above the centre to 0.73 below it, which
                // is 16.6 above and 14.6 below for size 20. The baseline at centre plus 0.34 of
                // the size (6.8) puts the glyphs roughly in the middle of the box.
                val bgRect = RectF(
                    sCenterX - tw / 2f - padH,
                    sCenterY - lblSize * 0.55f - padV,
                    sCenterX + tw / 2f + padH,
                    sCenterY + lblSize * 0.45f + padV
                )
                // Pill background
                paint.style = Paint.Style.FILL
                // Nearly opaque white (alpha 228) keeps the label readable over busy drawings and
                // over the shape's own fill.
                paint.color = Color.argb(228, 255, 255, 255)
                canvas.drawRoundRect(bgRect, 5f, 5f, paint)
                // Pill border
                paint.style = Paint.Style.STROKE
                paint.color = baseColor
                // The border width is fixed at 1.6, replacing the shape's stroke width on the
                // shared paint. The next shape sets its own width again before drawing.
                paint.strokeWidth = 1.6f
                canvas.drawRoundRect(bgRect, 5f, 5f, paint)
                // Pill text
                textPaint.style = Paint.Style.FILL
                textPaint.color = Color.parseColor("#0F172A")
                canvas.drawText(labelText, sCenterX, sCenterY + lblSize * 0.34f, textPaint)
            }
            // Restores the transform saved before this shape's rotation. The label was drawn
            // inside that rotation, so it turns with the shape.
            canvas.restore()
        }

        // 2. Draw Texts
        annotations.texts.forEachIndexed { textIdx, t ->
            // Non-replacement text is always drawn bold.
            val fontSize = t.fontSize.coerceAtLeast(6).toFloat()
            // The font size was raised to at least 6 just above. For replacement text, only "bold"
            // in any letter case or the exact string "600" selects bold, so another weight such as
            // "700" gives the regular face.
            val isBold = t.fontWeight.equals("bold", ignoreCase = true) || t.fontWeight == "600" || !t.isPdfReplacement
            textPaint.typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.textSize = fontSize
            // Both column layouts take their lines from getStackedLines. Any other layout splits
            // on newlines, so an empty text yields one empty line.
            val isColumn = t.layout == "column" || t.layout == "column-stacked"
            val lines = if (isColumn) getStackedLines(t.text) else t.text.split("\n")
            // Lines are 1.3 times the font size apart, for example 13 units for size 10. Line i
            // has its baseline at i times that spacing, so the first baseline sits exactly on the
            // text origin.
            val lineHeight = fontSize * 1.3f

            // The bounds are computed after the paint has its final size and typeface, in the
            // text's local space with the origin at (t.x, t.y). They serve as the pivot, the
            // background and the border rectangle.
            val b = computeTextLocalBounds(t, textPaint)
            
            // Pivot:
            // - For PDF replacements, pivot is TOP-LEFT (0,0) for all layouts.
            // - For regular annotations, pivot is CENTER.
            val pivotX = if (t.isPdfReplacement) 0f else b.centerX()
            // Because the bounds are local, the centre pivot is measured from the translated
            // origin, not from the page.
            val pivotY = if (t.isPdfReplacement) 0f else b.centerY()

            if (selectedType == "text" && selectedIndex != null && selectedIndex == textIdx) {
            }

            // Every transform below is undone by the matching restore at the end of this item.
            canvas.save()
            // 1. Translate to text origin
            canvas.translate(t.x, t.y)
            // 2. Undo canvas rotation and flip
            canvas.rotate(-canvasRotationAngle.toFloat(), pivotX, pivotY)
            // Mirroring comes after the counter-rotation and before the user rotation, so the
            // user's angle is measured in the upright, unmirrored frame the reader sees.
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f, pivotX, pivotY)
            }

            // 3. Apply user-defined text rotation
            if (t.rotation.toFloat() != 0f) {
                canvas.rotate(t.rotation.toFloat(), pivotX, pivotY)
            }

            // Replacement text and interactive text differ only in background shape, minimum
            // border width and default color. Replacement text uses a square background padded by
            // 2, a border of at least 1 and blue text by default. Interactive text uses a rounded
            // background equal to the bounds, a border of at least 2 and black text by default.
            if (t.isPdfReplacement) {
                // Draw background box if present
                if (!t.bgColor.isNullOrBlank() && t.bgColor != "transparent") {
                    paint.style = Paint.Style.FILL
                    // Any bgColor other than null, blank or "transparent" is parsed, with white as
                    // the fallback.
                    paint.color = parseHexColor(t.bgColor, Color.WHITE)
                    // 2px padding around the bounds
                    canvas.drawRect(b.left - 2f, b.top - 2f, b.right + 2f, b.bottom + 2f, paint)
                }

                // Draw pdf-replacement custom borders (hasBorder)
                if (t.hasBorder) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = t.borderWidth.coerceAtLeast(1f)
                    // The border color falls back to the text color, and red is the fallback if
                    // parsing fails.
                    paint.color = parseHexColor(t.borderColor ?: t.color, Color.RED)
                    canvas.drawRoundRect(b, 4f, 4f, paint)
                }

                // Draw text content
                if (t.text.isNotEmpty()) {
                    textPaint.color = parseHexColor(t.color, Color.BLUE)
                    // Column lines are centred on the middle of the bounds; other layouts start
                    // every line at x = 0, the origin.
                    if (isColumn) {
                        textPaint.textAlign = Paint.Align.CENTER
                        val centerX = b.centerX()
                        lines.forEachIndexed { i, l ->
                            canvas.drawText(l, centerX, i * lineHeight, textPaint)
                        }
                    } else {
                        textPaint.textAlign = Paint.Align.LEFT
                        lines.forEachIndexed { i, l ->
                            canvas.drawText(l, 0f, i * lineHeight, textPaint)
                        }
                    }
                }
            } else {
                // Draw interactive text annotations with background and border
                if (!t.bgColor.isNullOrBlank() && t.bgColor != "transparent") {
                    paint.style = Paint.Style.FILL
                    paint.color = parseHexColor(t.bgColor, Color.WHITE)
                    // Unlike the replacement branch, the background matches the bounds exactly,
                    // with rounded corners and no padding.
                    canvas.drawRoundRect(b, 4f, 4f, paint)
                }

                if (t.hasBorder) {
                    paint.style = Paint.Style.STROKE
                    // Interactive borders are at least 2 wide, so a borderWidth of 1 draws at 2.
                    paint.strokeWidth = t.borderWidth.coerceAtLeast(2f)
                    paint.color = parseHexColor(t.borderColor ?: t.color, Color.RED)
                    canvas.drawRoundRect(b, 4f, 4f, paint)
                }

                // Draw text content
                if (t.text.isNotEmpty()) {
                    // Black is the fallback color for interactive text, where replacement text
                    // above falls back to blue.
                    textPaint.color = parseHexColor(t.color, Color.BLACK)
                    if (isColumn) {
                        textPaint.textAlign = Paint.Align.CENTER
                        val centerX = b.centerX()
                        lines.forEachIndexed { i, l ->
                            canvas.drawText(l, centerX, i * lineHeight, textPaint)
                        }
                    } else {
                        textPaint.textAlign = Paint.Align.LEFT
                        lines.forEachIndexed { i, l ->
                            canvas.drawText(l, 0f, i * lineHeight, textPaint)
                        }
                    }
                }
            }
            
            canvas.restore()
        }

        // 3. Draw Pins
        annotations.pins.forEach { p ->
            canvas.save()
            // 1. Translate to pin location (unflipped world coordinates)
            canvas.translate(p.x, p.y)
            // 2. Undo global canvas rotation and flip so pin always stays upright and unmirrored
            canvas.rotate(-canvasRotationAngle.toFloat())
            // Pins rotate around their own anchor without a separate pivot, because the translate
            // above already moved the origin to the pin.
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f)
            }
            // 3. Apply user-defined pin scale and rotation
            val pScale = if (p.scale > 0.1f) p.scale else 1.0f
            // A stored scale of 0.1 or less, including 0, is treated as 1, so a pin never
            // collapses to nothing. For example, 0.05 draws at full size while 0.5 draws at half
            // size.
            if (pScale != 1f) canvas.scale(pScale, pScale)
            if (p.rotation != 0f) canvas.rotate(p.rotation)

            // baseType is preferred, and type is used only when baseType is blank. type is also
            // the text shown in the label pill below.
            val emoji = PinCatalog.resolveEmoji(p.baseType.ifBlank { p.type })
            
            // Pin icon
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = 22f
            textPaint.textAlign = Paint.Align.CENTER
            // A baseline 8 below the anchor, with centre alignment, places the 22-unit glyph
            // roughly centred on the pin point.
            canvas.drawText(emoji, 0f, 8f, textPaint)
            
            // Pin label pill above the icon
            if (p.type.isNotBlank()) {
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.textSize = 10f
                textPaint.textAlign = Paint.Align.CENTER
                // hwl is half the label width. The pill adds 5 units on each side and spans y -30
                // to -14, so it always sits above the icon, whatever the label length.
                val hwl = textPaint.measureText(p.type) / 2f
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(235, 255, 255, 255)
                canvas.drawRoundRect(RectF(-hwl - 5f, -30f, hwl + 5f, -14f), 3f, 3f, paint)
                textPaint.color = Color.parseColor("#18181b")
                // The baseline at -18.5 falls inside the pill's 16-unit height.
                canvas.drawText(p.type, 0f, -18.5f, textPaint)
            }

            // Pins with attached photos show a compact camera badge at their top-right.
            val attachedPhotoCount = p.photos?.size ?: 0
            // A null photo list counts as zero, so no badge is drawn.
            if (attachedPhotoCount > 0) {
                // The count appears only from two photos upward: three photos give "📷3", and one
                // gives the bare camera.
                val badgeText = if (attachedPhotoCount > 1) "📷$attachedPhotoCount" else "📷"
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.textSize = 8.5f
                textPaint.textAlign = Paint.Align.CENTER
                val badgeTextWidth = textPaint.measureText(badgeText)
                // The badge is the text width plus 7 wide and 14 tall, starting at x = 7 to the
                // right of the anchor. A corner radius of half the height turns it into a full
                // pill.
                val badgeW = badgeTextWidth + 7f
                val badgeH = 14f
                val badgeRect = RectF(7f, -4f, 7f + badgeW, 10f)

                paint.style = Paint.Style.FILL
                paint.color = Color.parseColor("#10B981") // green
                canvas.drawRoundRect(badgeRect, badgeH / 2f, badgeH / 2f, paint)

                paint.style = Paint.Style.STROKE
                paint.color = Color.WHITE
                paint.strokeWidth = 1.4f
                canvas.drawRoundRect(badgeRect, badgeH / 2f, badgeH / 2f, paint)

                textPaint.color = Color.WHITE
                // A baseline 3 units above the badge bottom roughly centres the small text
                // vertically.
                canvas.drawText(badgeText, badgeRect.centerX(), badgeRect.bottom - 3f, textPaint)
            }
            
            // Undoes the translation, counter-rotation, mirror, scale and pin rotation together.
            canvas.restore()
        }

    // 4. Draw vector Paths (Lines, Arrows, Rulers, Pens)
    for (s in allShapes) {
        // Also skip multi-point 'line' drawing since those are drawn as filled + bordered polygons in section 1
        if (listOf("line", "arrow", "ruler", "pen").contains(s.type)) {
            // Only lines with three or more points are skipped, matching isPolyWithPoints in the
            // shape pass. A line with one or two points still draws from x,y to x2,y2 below and
            // ignores its points.
            if (s.type == "line" && s.points?.isNotEmpty() == true && s.points!!.size >= 3) continue
            
            // Vector items ignore fill, fillColor and rotation; they are drawn directly in page
            // coordinates.
            val vCol = parseHexColor(s.color, Color.RED)
            paint.color = vCol
            // The minimum width here is 2, not 1 as for shapes, so thin lines stay visible.
            paint.strokeWidth = s.lineWidth.coerceAtLeast(2f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.style = Paint.Style.STROKE
            
            // dx and dy give the direction from the start point to the end point. They feed the
            // arrowhead, the ruler ticks and the ruler length.
            val dx = s.x2 - s.x
            val dy = s.y2 - s.y
            
            when (s.type) {
                "line" -> {
                    canvas.drawLine(s.x, s.y, s.x2, s.y2, paint)
                }
                "arrow" -> {
                    canvas.drawLine(s.x, s.y, s.x2, s.y2, paint)
                    // Arrowhead
                    val angle = atan2(dy.toDouble(), dx.toDouble())
                    // The head length grows with the stroke width but never drops below 18. For
                    // example, width 2 gives max(18, 10) = 18, and width 6 gives 30.
                    val len = maxOf(18f, s.lineWidth * 5f)
                    // The head is a filled triangle with its tip at the end point and two wings 30
                    // degrees (pi/6) either side of the reversed line direction.
                    val headPath = Path()
                    headPath.moveTo(s.x2, s.y2)
                    headPath.lineTo(
                        (s.x2 - len * cos(angle - Math.PI / 6)).toFloat(),
                        (s.y2 - len * sin(angle - Math.PI / 6)).toFloat()
                    )
                    headPath.lineTo(
                        (s.x2 - len * cos(angle + Math.PI / 6)).toFloat(),
                        (s.y2 - len * sin(angle + Math.PI / 6)).toFloat()
                    )
                    headPath.close()
                    // The style switches to FILL only after the shaft has been stroked; the next
                    // vector item sets it back to STROKE at its start.
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(headPath, paint)
                }
                "ruler" -> {
                    canvas.drawLine(s.x, s.y, s.x2, s.y2, paint)
                    // Ticks
                    val angle = atan2(dy.toDouble(), dx.toDouble())
                    // Ticks reach 8 units either side of the line, perpendicular to it (angle plus
                    // 90 degrees), at both ends.
                    val tickSize = 8.0
                    val pdx = (cos(angle + Math.PI / 2) * tickSize).toFloat()
                    val pdy = (sin(angle + Math.PI / 2) * tickSize).toFloat()
                    canvas.drawLine(s.x - pdx, s.y - pdy, s.x + pdx, s.y + pdy, paint)
                    canvas.drawLine(s.x2 - pdx, s.y2 - pdy, s.x2 + pdx, s.y2 + pdy, paint)
                    
                    // Calculate dimension length in meters
                    if (scaleRatio != null && scaleRatio > 0) {
                        // The length is in canvas units and is divided by scaleRatio, the units
                        // per metre. For example, dx 300 and dy 400 give 500, and a ratio of 100
                        // shows "5.00m". A null or non-positive ratio skips the label but keeps
                        // the line and ticks.
                        val len = Math.sqrt((dx * dx + dy * dy).toDouble())
                        val lengthMeters = len / scaleRatio
                        // String.format without a locale uses the device default, so the decimal
                        // separator follows the device locale.
                        val labelText = String.format("%.2fm", lengthMeters)
                        
                        // Draw label in middle
                        val cx = s.x + dx / 2f
                        // The label is anchored at the midpoint and drawn 5 units above the line
                        // in the rotated frame.
                        val cy = s.y + dy / 2f
                        canvas.save()
                        canvas.translate(cx, cy)
                        var degrees = Math.toDegrees(angle).toFloat()
                        // Adding 180 stops the label from reading upside down. For example, a line
                        // pointing left and up at 135 degrees is rotated by 315, which is the same
                        // as -45.
                        if (degrees > 90 || degrees < -90) degrees += 180
                        canvas.rotate(degrees)
                        
                        textPaint.typeface = Typeface.DEFAULT_BOLD
                        textPaint.textSize = 13f
                        textPaint.textAlign = Paint.Align.CENTER
                        // A white stroke 4 wide is drawn first to form a halo, then the filled
                        // text in the line color goes on top. The order matters, and the style is
                        // left as FILL afterwards.
                        textPaint.style = Paint.Style.STROKE
                        textPaint.strokeWidth = 4f
                        textPaint.color = Color.WHITE
                        canvas.drawText(labelText, 0f, -5f, textPaint)
                        
                        textPaint.style = Paint.Style.FILL
                        textPaint.color = vCol
                        canvas.drawText(labelText, 0f, -5f, textPaint)
                        // Balances the save made for this label only; vector items use no outer
                        // save.
                        canvas.restore()
                    }
                }
                "pen" -> {
                    val pts = s.points
                    // A null or empty point list draws nothing.
                    if (pts != null && pts.isNotEmpty()) {
                        val path = Path()
                        path.moveTo(pts[0].x, pts[0].y)
                        // Smooth quadratic interpolation
                        for (i in 1 until pts.size - 1) {
                            // Each interior point becomes a control point, and each curve ends at
                            // the midpoint to the next point. For example, points A,B,C,D give
                            // quads through B to mid(B,C) and through C to mid(C,D), then a
                            // straight segment to D.
                            val cx = (pts[i].x + pts[i + 1].x) / 2f
                            val cy = (pts[i].y + pts[i + 1].y) / 2f
                            path.quadTo(pts[i].x, pts[i].y, cx, cy)
                        }
                        // With exactly two points the loop never runs, so this straight segment is
                        // the whole stroke. With one point, only the moveTo is added.
                        if (pts.size > 1) {
                            path.lineTo(pts.last().x, pts.last().y)
                        }
                        canvas.drawPath(path, paint)
                    }
                }
            }
        }
    }

    // 5. Draw Photos
        annotations.photos.forEach { ph ->
            canvas.save()
            // 1. Translate to photo location in unflipped world coordinates
            canvas.translate(ph.x, ph.y)
            // 2. Undo global canvas rotation and flip
            canvas.rotate(-canvasRotationAngle.toFloat())
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f)
            }
            // 3. Apply user-defined scale and rotation
            val phScale = if (ph.scale > 0.1f) ph.scale else 1.0f
            // As with pins, a scale of 0.1 or less falls back to 1.
            if (phScale != 1f) canvas.scale(phScale, phScale)
            if (ph.rotation != 0f) canvas.rotate(ph.rotation)

            // Photo marker circle
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            // Every photo gets a 16-radius white disc with a 3-wide blue ring, whether or not it
            // has a caption.
            canvas.drawCircle(0f, 0f, 16f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color = Color.parseColor("#007aff")
            canvas.drawCircle(0f, 0f, 16f, paint)
            
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = 18f
            textPaint.textAlign = Paint.Align.CENTER
            // Uses the fill style set just above; the baseline at 6 centres the glyph in the disc.
            canvas.drawText("📷", 0f, 6f, textPaint)

            // Photo caption label
            if (ph.caption.isNotBlank()) {
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.textSize = 10f
                // The caption pill is 10 units wider than the measured caption and spans y -34 to
                // -19, above the 16-radius marker.
                val tw = textPaint.measureText(ph.caption)
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(235, 255, 255, 255)
                canvas.drawRoundRect(RectF(-tw / 2f - 5f, -34f, tw / 2f + 5f, -19f), 3f, 3f, paint)
                textPaint.color = Color.parseColor("#18181b")
                canvas.drawText(ph.caption, 0f, -23.5f, textPaint)
            }
            
            canvas.restore()
        }

    // 6. Draw Eraser marquee highlights if active
        if (isEraserActive) {
            // One translucent red fill (alpha 50) is used for every highlight, so overlapping
            // areas look darker.
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(50, 239, 68, 68) // Translucent red
            
            // Highlight pins matching visual bounds
            annotations.pins.forEach { p ->
                val bMove = computePinWorldBounds(p, textPaint)
                // Pins and photos get 4 units of padding, texts 8 and shapes 24, so small items
                // remain easy to hit.
                val padding = 4f
                canvas.drawRect(bMove.left - padding, bMove.top - padding, bMove.right + padding, bMove.bottom + padding, paint)
            }
            
            // Highlight photos matching visual bounds
            annotations.photos.forEach { ph ->
                val bMove = computePhotoWorldBounds(ph, textPaint)
                val padding = 4f
                canvas.drawRect(bMove.left - padding, bMove.top - padding, bMove.right + padding, bMove.bottom + padding, paint)
            }
            
            // Highlight texts matching visual bounds
            annotations.texts.forEach { t ->
                val bMove = computeTextWorldBounds(t, textPaint)
                val padding = 8f
                canvas.drawRect(bMove.left - padding, bMove.top - padding, bMove.right + padding, bMove.bottom + padding, paint)
            }
            
            // Highlight shapes
            annotations.shapes.forEach { sh ->
                val isMultiPoint = listOf("polygon", "pen").contains(sh.type) || (sh.type == "line" && sh.points?.isNotEmpty() == true)
                // Here any line with a non-empty point list counts as multi-point, unlike the
                // shape pass, which needs three points. The box comes from all the points or from
                // the two stored corners, and falls back to x,y when points is null or empty.
                val sMinX = if (isMultiPoint) sh.points?.map { it.x }?.minOrNull() ?: sh.x else minOf(sh.x, sh.x2)
                val sMaxX = if (isMultiPoint) sh.points?.map { it.x }?.maxOrNull() ?: sh.x else maxOf(sh.x, sh.x2)
                val sMinY = if (isMultiPoint) sh.points?.map { it.y }?.minOrNull() ?: sh.y else minOf(sh.y, sh.y2)
                val sMaxY = if (isMultiPoint) sh.points?.map { it.y }?.maxOrNull() ?: sh.y else maxOf(sh.y, sh.y2)
                
                // Approximate world bounds for shapes
                canvas.drawRect(sMinX - 24f, sMinY - 24f, sMaxX + 24f, sMaxY + 24f, paint)
            }
        }

        // 7. Draw the legend box (if enabled)
        if (annotations.showLegend && canvasDocWidth > 80f && canvasDocHeight > 80f) {
            // The legend is drawn only when showLegend is set and both document sizes exceed 80.
            // The default sizes of 0 therefore turn it off for callers that pass no size.
            drawAutoLegendBox(
                canvas = canvas,
                ann = annotations,
                scaleRatio = scaleRatio,
                projectName = projectName,
                drawingName = drawingName,
                docWidth = canvasDocWidth,
                docHeight = canvasDocHeight
            )
        }

        // Both selectedType and selectedIndex are needed. An index outside the matching list
        // leaves bounds null, and nothing is drawn.
        if (selectedType != null && selectedIndex != null) {
            var bounds: RectF? = null
            var elementRotation = 0f
            when (selectedType) {
                "pin" -> {
                    // getOrNull turns an out-of-range index into no selection rather than an
                    // exception.
                    val p = annotations.pins.getOrNull(selectedIndex)
                    if (p != null) {
                        bounds = computePinWorldBounds(p, textPaint)
                        // Pins, photos and texts are drawn counter-rotated by canvasRotationAngle,
                        // so their overlay angle is their own rotation minus that angle. For
                        // example, a pin at 30 on a canvas turned 90 gives -60.
                        elementRotation = p.rotation - canvasRotationAngle
                    }
                }
                "photo" -> {
                    val ph = annotations.photos.getOrNull(selectedIndex)
                    if (ph != null) {
                        bounds = computePhotoWorldBounds(ph, textPaint)
                        elementRotation = ph.rotation - canvasRotationAngle
                    }
                }
                "text" -> {
                    val t = annotations.texts.getOrNull(selectedIndex)
                    if (t != null) {
                        bounds = computeTextWorldBounds(t, textPaint)
                        elementRotation = (t.rotation - canvasRotationAngle).toFloat()
                    }
                }
                "shape" -> {
                    val s = annotations.shapes.getOrNull(selectedIndex)
                    if (s != null) {
                        if (s.type == "circle") {
                            // Circle boxes use the true radius with a floor of 12 plus an 8-unit
                            // margin. For example, a radius of 5 becomes 12, and the box is 40
                            // wide.
                            val r = hypot((s.x2 - s.x).toDouble(), (s.y2 - s.y).toDouble()).toFloat().coerceAtLeast(12f)
                            bounds = RectF(s.x - r - 8f, s.y - r - 8f, s.x + r + 8f, s.y + r + 8f)
                        } else {
                            // Uses the same multi-point test as the eraser pass; other shapes get
                            // a 10-unit margin around their points or corners.
                            val isShapeMultiPoint = listOf("polygon", "pen").contains(s.type) || (s.type == "line" && s.points?.isNotEmpty() == true)
                            val sMinX = if (isShapeMultiPoint) s.points?.map { it.x }?.minOrNull() ?: s.x else minOf(s.x, s.x2)
                            val sMaxX = if (isShapeMultiPoint) s.points?.map { it.x }?.maxOrNull() ?: s.x else maxOf(s.x, s.x2)
                            val sMinY = if (isShapeMultiPoint) s.points?.map { it.y }?.minOrNull() ?: s.y else minOf(s.y, s.y2)
                            val sMaxY = if (isShapeMultiPoint) s.points?.map { it.y }?.maxOrNull() ?: s.y else maxOf(s.y, s.y2)
                            bounds = RectF(sMinX - 10f, sMinY - 10f, sMaxX + 10f, sMaxY + 10f)
                        }
                        // Shapes use their raw rotation, since they are drawn in page orientation
                        // without counter-rotation.
                        elementRotation = s.rotation
                    }
                }
            }
            
            if (bounds != null) {
                val rect = bounds
                // A when used as an expression must cover every enum constant, so a new
                // SelectionManipMode value needs a color here before the code compiles.
                val themeColor = when (selectionManipMode) {
                    SelectionManipMode.MOVE -> Color.parseColor("#007AFF")
                    SelectionManipMode.RESIZE -> Color.parseColor("#F59E0B")
                    SelectionManipMode.ROTATE -> Color.parseColor("#10B981")
                }
                val cx = rect.centerX()
                val cy = rect.centerY()
                
                // Rotation pivot in local canvas space
                val refX = if (selectedType == "text" && annotations.texts.getOrNull(selectedIndex)?.isPdfReplacement == true) {
                    // Replacement texts, pins and photos rotate the overlay around their anchor
                    // point, the same point they are drawn from. Everything else rotates around
                    // the box centre.
                    annotations.texts[selectedIndex].x
                } else if (selectedType == "pin" && annotations.pins.getOrNull(selectedIndex) != null) {
                    annotations.pins[selectedIndex].x
                } else if (selectedType == "photo" && annotations.photos.getOrNull(selectedIndex) != null) {
                    annotations.photos[selectedIndex].x
                } else cx
                
                val refY = if (selectedType == "text" && annotations.texts.getOrNull(selectedIndex)?.isPdfReplacement == true) {
                    annotations.texts[selectedIndex].y
                } else if (selectedType == "pin" && annotations.pins.getOrNull(selectedIndex) != null) {
                    annotations.pins[selectedIndex].y
                } else if (selectedType == "photo" && annotations.photos.getOrNull(selectedIndex) != null) {
                    annotations.photos[selectedIndex].y
                } else cy

                // Only shapes yield an activeShape. For pins, photos and texts it is null, and the
                // generic box branch below handles them.
                val activeShape = if (selectedType == "shape") annotations.shapes.getOrNull(selectedIndex) else null
                // Only plain two-point lines, arrows and rulers get the endpoint overlay; a line
                // with any points goes to the box branch.
                val isLineSelection = listOf("line", "arrow", "ruler").contains(activeShape?.type) && (activeShape?.points == null || activeShape?.points?.isEmpty() == true)

                // True if the point lies within 8px of an endpoint of another plain line or of a polygon vertex
                fun isEndpointConnectedToOther(segIdx: Int, px: Float, py: Float): Boolean {
                    // Because forEachIndexed is inline, return true exits this local function at
                    // the first match instead of just skipping one element.
                    annotations.shapes.forEachIndexed { idx, other ->
                        if (idx != segIdx) {
                            // Counts endpoints of other plain lines, arrows and rulers, and any
                            // polygon vertex, lying within 8 units. Multi-point lines and other
                            // shape types are never counted.
                            if (listOf("line", "arrow", "ruler").contains(other.type) && other.points.isNullOrEmpty()) {
                                if (hypot((other.x - px).toDouble(), (other.y - py).toDouble()) <= 8.0 ||
                                    hypot((other.x2 - px).toDouble(), (other.y2 - py).toDouble()) <= 8.0
                                ) {
                                    return true
                                }
                            } else if (other.type == "polygon" && !other.points.isNullOrEmpty()) {
                                if (other.points!!.any { hypot((it.x - px).toDouble(), (it.y - py).toDouble()) <= 8.0 }) {
                                    return true
                                }
                            }
                        }
                    }
                    return false
                }

                // Matched by the restore at the end of the selection block, which also undoes the
                // rotation below.
                canvas.save()

                // Line selections are never rotated here, because their endpoints are drawn at
                // their stored coordinates.
                if (elementRotation != 0f && !isLineSelection) {
                    canvas.rotate(elementRotation, refX, refY)
                }

                // The selected segment seeds a breadth-first search. Each shape joins the cluster
                // and enters the queue at most once, so the loop ends after at most one visit per
                // shape.
                if (isLineSelection && activeShape != null) {
                    val segIdx = selectedIndex
                    // Connected component search to find all lines sharing endpoints
                    val cluster = mutableSetOf<Int>()
                    val queue = kotlin.collections.ArrayDeque<Int>()
                    cluster.add(segIdx)
                    queue.add(segIdx)
                    
                    while (!queue.isEmpty()) {
                        val curr = queue.removeFirst()
                        // A missing index is skipped rather than ending the search.
                        val currShape = annotations.shapes.getOrNull(curr) ?: continue
                        val currPts = listOf(Pair(currShape.x, currShape.y), Pair(currShape.x2, currShape.y2))
                        
                        annotations.shapes.forEachIndexed { j, other ->
                            if (!cluster.contains(j) && listOf("line", "arrow", "ruler").contains(other.type) && other.points.isNullOrEmpty()) {
                                val otherPts = listOf(Pair(other.x, other.y), Pair(other.x2, other.y2))
                                // Two segments connect when any pair of their endpoints is within
                                // 8 units, and connection is transitive. For example, if A ends at
                                // (100,0) and B starts at (105,3), about 5.8 away, B joins, and a
                                // segment C that touches only B joins too.
                                val isConnected = currPts.any { c -> otherPts.any { o -> hypot((c.first - o.first).toDouble(), (c.second - o.second).toDouble()) <= 8.0 } }
                                if (isConnected) {
                                    cluster.add(j)
                                    queue.add(j)
                                }
                            }
                        }
                    }
                    
                    // Draw dashed overlay lines for cluster members
                    paint.style = Paint.Style.STROKE
                    // Dashes are 10 on and 6 off; the effect is set on the shared paint.
                    paint.pathEffect = DashPathEffect(floatArrayOf(10f, 6f), 0f)
                    cluster.forEach { clusterIdx ->
                        val s = annotations.shapes.getOrNull(clusterIdx) ?: return@forEach
                        val isPrimary = selectedIndex == clusterIdx
                        // In MOVE mode every cluster member uses the theme color at width 2.5. In
                        // other modes only the selected segment does, and the rest are faint sky
                        // blue at 1.8.
                        paint.color = if (selectionManipMode == SelectionManipMode.MOVE || isPrimary) themeColor else Color.argb(130, 56, 189, 248)
                        paint.strokeWidth = if (isPrimary || selectionManipMode == SelectionManipMode.MOVE) 2.5f else 1.8f
                        canvas.drawLine(s.x, s.y, s.x2, s.y2, paint)
                    }
                    // Clearing the dash here keeps the handles below, and any later draw with this
                    // paint, solid.
                    paint.pathEffect = null

                    // Endpoint handles
                    val adjustMode = selectionManipMode != SelectionManipMode.MOVE
                    // Records joints already marked, so a joint shared by two segments gets one
                    // square, not two.
                    val drawnPts = mutableListOf<Pair<Float, Float>>()
                    cluster.forEach { clusterIdx ->
                        val s = annotations.shapes.getOrNull(clusterIdx) ?: return@forEach
                        val isPrimary = selectedIndex == clusterIdx
                        val endPts = listOf(Pair(s.x, s.y), Pair(s.x2, s.y2))
                        endPts.forEach { (px, py) ->
                            val connected = isEndpointConnectedToOther(clusterIdx, px, py)
                            if (connected) {
                                // Shared joints get a single square marker
                                val exists = drawnPts.any { (dx, dy) -> hypot((dx - px).toDouble(), (dy - py).toDouble()) <= 5.0 }
                                // A point within 5 units of an already drawn joint counts as
                                // marked.
                                if (!exists) {
                                    drawnPts.add(Pair(px, py))
                                    // Draw square
                                    val half = if (adjustMode) 8.5f else 6f
                                    val sqRect = RectF(px - half, py - half, px + half, py + half)
                                    paint.style = Paint.Style.FILL
                                    paint.color = Color.WHITE
                                    canvas.drawRect(sqRect, paint)
                                    paint.style = Paint.Style.STROKE
                                    paint.color = Color.parseColor("#10B981")
                                    paint.strokeWidth = if (adjustMode) 3f else 2.6f
                                    canvas.drawRect(sqRect, paint)
                                    if (adjustMode) {
                                        // Small center dot
                                        paint.style = Paint.Style.FILL
                                        paint.color = Color.parseColor("#10B981")
                                        canvas.drawCircle(px, py, 2.5f, paint)
                                    }
                                }
                            } else {
                                // Draw normal round endpoint
                                val r = if (adjustMode) 9.5f else 6f
                                paint.style = Paint.Style.FILL
                                paint.color = Color.WHITE
                                canvas.drawCircle(px, py, r, paint)
                                paint.style = Paint.Style.STROKE
                                paint.color = if (isPrimary) themeColor else Color.parseColor("#38BDF8")
                                paint.strokeWidth = if (isPrimary || adjustMode) 3f else 2.2f
                                canvas.drawCircle(px, py, r, paint)
                            }
                        }
                    }
                } else {
                    // Matches isPolyWithPoints in the shape pass, so exactly the shapes drawn as
                    // closed areas get vertex handles.
                    val isPolySelection = when {
                        activeShape == null -> false
                        activeShape.type == "polygon" -> true
                        activeShape.type == "line" -> !activeShape.points.isNullOrEmpty() && activeShape.points!!.size >= 3
                        else -> false
                    }
                    // Only rects and triangles get handles at the middle of each edge.
                    val isBoundedSelection = activeShape != null && listOf("rect", "triangle").contains(activeShape.type)
                    val isCircleSelection = activeShape != null && activeShape.type == "circle"
                    val adjustMode = selectionManipMode != SelectionManipMode.MOVE
                    val rotateAccent = Color.parseColor("#10B981")
                    paint.style = Paint.Style.STROKE
                    // While a polygon is being adjusted, the box turns thinner and translucent
                    // amber, so the vertex handles stand out.
                    paint.color = if (isPolySelection && adjustMode) Color.argb(120, 245, 158, 11) else themeColor
                    paint.strokeWidth = if (isPolySelection && adjustMode) 1.8f else 2.5f
                    if (selectedType == "text") {
                        val selText = annotations.texts.getOrNull(selectedIndex)
                        // A text with no border gets a dashed rounded outline to show its extent;
                        // a bordered text gets a solid one.
                        paint.pathEffect = if (selText != null && !selText.hasBorder) DashPathEffect(floatArrayOf(10f, 6f), 0f) else null
                        canvas.drawRoundRect(rect, 4f, 4f, paint)
                        paint.pathEffect = null
                    } else if (isPolySelection && adjustMode) {
                        paint.pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
                        canvas.drawRect(rect, paint)
                        paint.pathEffect = null
                    } else {
                        paint.pathEffect = null
                        canvas.drawRect(rect, paint)
                    }

                    // Corners are listed top-left, top-right, bottom-left, bottom-right. In MOVE
                    // mode they become small filled dots in the theme color.
                    val corners = listOf(
                        Pair(rect.left, rect.top),
                        Pair(rect.right, rect.top),
                        Pair(rect.left, rect.bottom),
                        Pair(rect.right, rect.bottom)
                    )

                    if (!adjustMode) {
                        corners.forEach { (px, py) ->
                            paint.style = Paint.Style.FILL
                            paint.color = themeColor
                            canvas.drawCircle(px, py, 4.5f, paint)
                        }
                    } else {
                        // The point list must be non-empty here. isPolySelection already requires
                        // that for lines, and this check also covers polygons.
                        if (isPolySelection && activeShape != null && !activeShape.points.isNullOrEmpty()) {
                            val rawPts = activeShape.points!!
                            val midColor = Color.parseColor("#0284C7")
                            rawPts.forEachIndexed { i, v1 ->
                                val v2 = rawPts[(i + 1) % rawPts.size]
                                val edgeLen = hypot((v2.x - v1.x).toDouble(), (v2.y - v1.y).toDouble()).toFloat()
                                // Edges shorter than 36 units get no midpoint handle.
                                if (edgeLen >= 36f) {
                                    val mx = (v1.x + v2.x) / 2f
                                    val my = (v1.y + v2.y) / 2f
                                    paint.style = Paint.Style.FILL
                                    paint.color = Color.WHITE
                                    canvas.drawCircle(mx, my, 6.5f, paint)
                                    paint.style = Paint.Style.STROKE
                                    paint.color = midColor
                                    paint.strokeWidth = 2.2f
                                    canvas.drawCircle(mx, my, 6.5f, paint)
                                    // The two short strokes form a plus sign inside the midpoint
                                    // circle.
                                    canvas.drawLine(mx - 3f, my, mx + 3f, my, paint)
                                    canvas.drawLine(mx, my - 3f, mx, my + 3f, paint)
                                }
                            }

                            // Vertex handles are drawn after the midpoints, so they sit on top
                            // where the two overlap.
                            rawPts.forEach { v ->
                                paint.style = Paint.Style.FILL
                                paint.color = Color.WHITE
                                canvas.drawCircle(v.x, v.y, 8.5f, paint)
                                paint.style = Paint.Style.STROKE
                                paint.color = themeColor
                                paint.strokeWidth = 3f
                                canvas.drawCircle(v.x, v.y, 8.5f, paint)
                                paint.style = Paint.Style.FILL
                                paint.color = themeColor
                                canvas.drawCircle(v.x, v.y, 2.6f, paint)
                            }
                        } else if (isCircleSelection) {
                            // Circles get four handles on the box edges, level with the centre:
                            // top, bottom, left and right.
                            val circlePts = listOf(
                                Pair(cx, rect.top),
                                Pair(cx, rect.bottom),
                                Pair(rect.left, cy),
                                Pair(rect.right, cy)
                            )
                            circlePts.forEach { (px, py) ->
                                paint.style = Paint.Style.FILL
                                paint.color = Color.WHITE
                                canvas.drawCircle(px, py, 8.5f, paint)
                                paint.style = Paint.Style.STROKE
                                paint.color = themeColor
                                paint.strokeWidth = 3f
                                canvas.drawCircle(px, py, 8.5f, paint)
                            }
                        } else {
                            // All other selections, including pins, photos and texts in adjust
                            // modes, get 16-unit square corner handles.
                            val half = 8f
                            corners.forEach { (px, py) ->
                                val cornerRect = RectF(px - half, py - half, px + half, py + half)
                                paint.style = Paint.Style.FILL
                                paint.color = Color.WHITE
                                canvas.drawRect(cornerRect, paint)
                                paint.style = Paint.Style.STROKE
                                paint.color = themeColor
                                paint.strokeWidth = 3f
                                canvas.drawRect(cornerRect, paint)
                            }

                            if (isBoundedSelection) {
                                // The side handles are 20-by-8 bars on the top and bottom edges
                                // and 8-by-20 bars on the left and right edges, each centred on
                                // its edge.
                                val sideHandles = listOf(
                                    RectF(cx - 10f, rect.top - 4f, cx + 10f, rect.top + 4f),
                                    RectF(cx - 10f, rect.bottom - 4f, cx + 10f, rect.bottom + 4f),
                                    RectF(rect.left - 4f, cy - 10f, rect.left + 4f, cy + 10f),
                                    RectF(rect.right - 4f, cy - 10f, rect.right + 4f, cy + 10f)
                                )
                                sideHandles.forEach { sideRect ->
                                    paint.style = Paint.Style.FILL
                                    paint.color = Color.WHITE
                                    canvas.drawRoundRect(sideRect, 4f, 4f, paint)
                                    paint.style = Paint.Style.STROKE
                                    paint.color = themeColor
                                    paint.strokeWidth = 2.6f
                                    canvas.drawRoundRect(sideRect, 4f, 4f, paint)
                                }
                            }
                        }

                        // Circles get no rotation handle. Every other selection in adjust mode
                        // gets one, drawn in the already rotated frame so it turns with the
                        // element.
                        if (!isCircleSelection) {
                            val topY = rect.top
                            // The knob sits 26 units above the top of the box at its horizontal
                            // centre, joined to the box by a stem.
                            val stemTopY = topY - 26f

                            paint.style = Paint.Style.STROKE
                            paint.color = rotateAccent
                            paint.strokeWidth = 2.5f
                            canvas.drawLine(cx, topY, cx, stemTopY, paint)

                            paint.style = Paint.Style.FILL
                            paint.color = Color.WHITE
                            canvas.drawCircle(cx, stemTopY, 8.5f, paint)
                            paint.style = Paint.Style.STROKE
                            paint.color = rotateAccent
                            paint.strokeWidth = 3f
                            canvas.drawCircle(cx, stemTopY, 8.5f, paint)

                            // Normalises the angle to 0..359. For example, -30 gives -30 % 360 =
                            // -30, plus 360 is 330, and 330 % 360 is 330; likewise 725 gives 5.
                            val degStr = (elementRotation.roundToInt() % 360 + 360) % 360
                            val labelStr = "${degStr}°"
                            textPaint.typeface = Typeface.DEFAULT_BOLD
                            textPaint.textSize = 11f
                            textPaint.textAlign = Paint.Align.CENTER
                            // The label pill is the text width plus 12 wide and spans from 26 to
                            // 11 units above the knob centre, with the text baseline 14.5 above
                            // it.
                            val labelW = textPaint.measureText(labelStr)
                            paint.style = Paint.Style.FILL
                            paint.color = Color.argb(230, 17, 24, 39)
                            canvas.drawRoundRect(
                                RectF(cx - labelW / 2f - 6f, stemTopY - 26f, cx + labelW / 2f + 6f, stemTopY - 11f),
                                5f,
                                5f,
                                paint
                            )
                            textPaint.style = Paint.Style.FILL
                            textPaint.color = Color.WHITE
                            canvas.drawText(labelStr, cx, stemTopY - 14.5f, textPaint)
                        }
                    }
                }

                canvas.restore()
            }
        }
    }

    /*
     * Builds a legend card in the bottom-right corner of a page canvas from a page's pins and shapes.
     * Pins are grouped by base type and colour. Shapes are grouped by kind, custom name, colours, fill
     * and border, and each group becomes a row sorted by count. Ruler groups also sum their real-world
     * length when a scale is known. A scale factor taken from the page size, and shrunk when the
     * estimated height would overflow, sizes every element, so estimateBoxHeight and the drawing pass
     * must use the same per-part heights. Two Paint objects are reused throughout, so each step sets
     * the style, colour and text settings it needs before it draws.
     */

    /**
     * Auto-generated legend — counts pins by base type + colour, and shapes by
     * kind + colour (with fill shown as a distinct swatch when applicable). Both pins & shapes
     * are sorted by descending count.
     */
    private fun drawAutoLegendBox(
        canvas: Canvas,
        ann: PageAnnotations,
        scaleRatio: Double?,
        projectName: String?,
        drawingName: String?,
        docWidth: Float,
        docHeight: Float
    ) {
        // ── Gather & sort data ──────────────────────────────────────────────────────────────
        data class PinRow(val baseType: String, val colorHex: String, val count: Int)
        // One legend row per shape group; totalMeters is filled only for ruler groups drawn with a
        // positive scaleRatio and stays null for every other row.
        data class ShapeRow(
            val kind: String,
            val label: String,
            val colorHex: String,
            val fillColorHex: String?,
            val filled: Boolean,
            val hasBorder: Boolean,
            val count: Int,
            val totalMeters: Double? = null
        )

        // Counts pins per (base type, colour) pair; the insertion-ordered map means groups that
        // tie on count and on lowercase name keep first-seen order after the stable sort below.
        val pinGroups = linkedMapOf<Pair<String, String>, Int>()
        for (pin in ann.pins) {
            /**
             * Blank or whitespace-only base types are merged under "Pin" rather than producing an
             * empty label.
             */
            val base = pin.baseType.trim().ifBlank { "Pin" }
            /**
             * Lower-casing makes "#FF0000" and "#ff0000" one group; a blank colour falls back to
             * the same default hex used for shapes.
             */
            val colorHex = pin.color.trim().lowercase(Locale.ROOT).ifBlank { "#ff3b30" }
            val key = base to colorHex
            pinGroups[key] = (pinGroups[key] ?: 0) + 1
        }
        // Rows are ordered by count, highest first, with ties broken case-insensitively by base
        // type, e.g. counts 3 "wall", 3 "Door", 5 "x" give x, Door, wall.
        val pinRows = pinGroups.entries.map { PinRow(it.key.first, it.key.second, it.value) }
            .sortedWith(compareByDescending<PinRow> { it.count }.thenBy { it.baseType.lowercase(Locale.ROOT) })

        // customName is part of the key, so two rulers of the same colour with different names get
        // separate rows and separate length totals.
        data class ShapeKey(val kind: String, val customName: String, val colorHex: String, val fillColorHex: String?, val filled: Boolean, val hasBorder: Boolean)
        val shapeGroups = linkedMapOf<ShapeKey, Int>()
        // Keyed exactly like shapeGroups so each ruler row can look up its own summed length when
        // rows are built.
        val rulerLengthsMap = mutableMapOf<ShapeKey, Double>()
        for (sh in ann.shapes) {
            // A "line" with three or more points is listed as a polygon
            val isPolylineAsPolygon = sh.type == "polygon" ||
                                     (sh.type == "line" && !sh.points.isNullOrEmpty() && sh.points!!.size >= 3)
            // kind is always one of the eight names the swatch switch below handles.
            val kind = if (isPolylineAsPolygon) {
                "polygon"
            } else {
                // Any type outside this list is drawn and counted as a plain line, so unknown
                // shapes still show up in the legend.
                if (sh.type in listOf("rect", "circle", "triangle", "line", "arrow", "ruler", "pen")) sh.type else "line"
            }
            val customName = sh.name.trim()
            val colorHex = sh.color.trim().lowercase(Locale.ROOT).ifBlank { "#ff3b30" }
            // Fill only counts for closed kinds; a pen, line, arrow or ruler with fill set is
            // treated as unfilled.
            val filled = sh.fill && kind in listOf("rect", "circle", "triangle", "polygon")
            // A filled shape with no usable fill colour uses its stroke colour, so fillColorHex is
            // non-null exactly when filled is true.
            val fillColorHex = if (filled) {
                sh.fillColor?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: colorHex
            } else null
            // Example: a filled rect with lineWidth 0 gets hasBorder false and its swatch shows
            // fill only; an unfilled rect with lineWidth 0 still gets an outline.
            val hasBorder = sh.lineWidth > 0f || !filled // unfilled shapes always show their outline
            val key = ShapeKey(kind, customName, colorHex, fillColorHex, filled, hasBorder)
            
            shapeGroups[key] = (shapeGroups[key] ?: 0) + 1
            
            // Lengths are summed only when a positive scale is known; without it totalMeters stays
            // null and the label shows no length.
            if (kind == "ruler" && scaleRatio != null && scaleRatio > 0.0) {
                // Pixel length of the ruler from its start to its end point, e.g. (0,0) to
                // (300,400) gives 500.
                val distPx = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble())
                // Divides pixels by scaleRatio, so with 500 px and a scaleRatio of 100 the ruler
                // adds 5.0 m to its group.
                val realMeters = distPx / scaleRatio
                rulerLengthsMap[key] = (rulerLengthsMap[key] ?: 0.0) + realMeters
            }
        }
        // A group without a custom name gets a label from shapeKindLabel; rows then sort by count
        // and case-insensitive label like the pins.
        val shapeRows = shapeGroups.entries.map { 
            ShapeRow(
                it.key.kind,
                it.key.customName.ifBlank { shapeKindLabel(it.key.kind, it.key.filled) },
                it.key.colorHex,
                it.key.fillColorHex,
                it.key.filled,
                it.key.hasBorder,
                it.value,
                rulerLengthsMap[it.key]
            ) 
        }
            .sortedWith(compareByDescending<ShapeRow> { it.count }.thenBy { it.label.lowercase(Locale.ROOT) })

        // ── Sizing config ───────────────────────────────────────────────────────────────────
        val base = minOf(docWidth, docHeight)
        // Example: a 595 × 842 page has base 595, and 595/1350 ≈ 0.44 is raised to 0.62; a base of
        // 2700 gives 2.0.
        var scale = ((base / 1350f).coerceIn(0.62f, 2.15f))
        // The margin is 2.5% of the short side kept within 18–54, e.g. 595 gives 14.9, raised to
        // 18.
        val margin = (base * 0.025f).coerceIn(18f, 54f)

        // ── Measure total content height ────────────────────────────────────────────────────
        fun estimateBoxHeight(pR: List<PinRow>, sR: List<ShapeRow>, s: Float): Float {
            // Must mirror the heights the drawing pass uses. Example at s = 1 with 2 pin rows and
            // 3 shape rows: 56+6+22+56+4+22+84+30+4 = 284.
            var h = 0f
            h += 56f * s   // header
            h += 6f * s    // gap
            if (pR.isEmpty() && sR.isEmpty()) {
                h += 56f * s // empty state
            } else {
                if (pR.isNotEmpty()) {
                    h += 22f * s // section header
                    h += pR.size * 28f * s
                    h += 4f * s // post-section gap
                }
                if (sR.isNotEmpty()) {
                    h += 22f * s // section header
                    h += sR.size * 28f * s
                }
            }
            h += 30f * s   // footer
            h += 4f * s    // footer gap before bottom
            return h
        }

        // The box may use the page height minus both margins, but never less than 180, even on
        // very short pages.
        val availH = docHeight - margin * 2f
        val minAvailNeeded = 180f
        val maxAllowedH = availH.coerceAtLeast(minAvailNeeded)

        // Shrink scale proportionally if the content doesn't fit at the preferred scale,
        // so long legends on short pages stay on-page.
        val est = estimateBoxHeight(pinRows, shapeRows, scale)
        // Shrinks scale by the overflow ratio, e.g. est 1200 against 800 allowed gives scale ×
        // 0.667, but never below 0.38.
        if (est > maxAllowedH) {
            scale = (scale * (maxAllowedH / est)).coerceAtLeast(0.38f)
        }
        // The card is 270 units wide at the chosen scale and never wider than 44% of the page
        // width.
        val boxW = (270f * scale).coerceAtMost(docWidth * 0.44f)
        // Height is re-estimated at the final scale and capped; when the 0.38 floor still
        // overflows, the row loops below stop before contentBottom instead.
        val boxH = (estimateBoxHeight(pinRows, shapeRows, scale)).coerceAtMost(maxAllowedH)

        // The card is anchored to the bottom-right corner, inset by margin on both sides.
        val boxR = docWidth - margin
        val boxB = docHeight - margin
        val boxL = boxR - boxW
        val boxT = boxB - boxH

        // p draws fills, strokes and lines and tp draws text; both are mutated on every step, so
        // no setting can be assumed from an earlier block.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG)

        // Paired with the final restore so the clip and all paint-driven canvas changes are undone
        // for the caller.
        canvas.save()

        // Drop shadow
        p.style = Paint.Style.FILL
        // The shadow is the card shape offset right and down, drawn first so the card covers all
        // but its edge.
        p.color = Color.argb(38, 15, 23, 42)
        canvas.drawRoundRect(
            RectF(boxL + 4f * scale, boxT + 5f * scale, boxR + 4f * scale, boxB + 5f * scale),
            8f * scale, 8f * scale, p
        )

        // Main card background
        val boxRect = RectF(boxL, boxT, boxR, boxB)
        p.color = Color.argb(246, 255, 255, 255)
        canvas.drawRoundRect(boxRect, 8f * scale, 8f * scale, p)

        // Clipping to the rounded card keeps the square header and footer rectangles from poking
        // out past the rounded corners.
        val clipPath = Path().apply { addRoundRect(boxRect, 8f * scale, 8f * scale, Path.Direction.CW) }
        // Inner save is undone before the outer border, so the border stroke is not cut in half by
        // this clip.
        canvas.save()
        canvas.clipPath(clipPath)

        // Header band
        val headerH = 56f * scale
        val headerRect = RectF(boxL, boxT, boxR, boxT + headerH)
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#0F172A")
        canvas.drawRect(headerRect, p)

        val innerPadX = 12f * scale
        // With no usable project name the title shows "My Local Drawings".
        val titleText = projectName?.trim()?.takeIf { it.isNotBlank() } ?: "My Local Drawings"
        tp.color = Color.WHITE
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.textSize = 13.5f * scale
        tp.textAlign = Paint.Align.LEFT
        val textMaxTitle = boxW - innerPadX * 2f
        // Title and subtitle are both fitted to the card width minus padding on both sides.
        val titleDrawn = ellipsize(titleText, textMaxTitle, tp)
        canvas.drawText(titleDrawn, boxL + innerPadX, boxT + 24f * scale, tp)

        tp.color = Color.parseColor("#38BDF8")
        tp.textSize = 10f * scale
        tp.typeface = Typeface.DEFAULT_BOLD
        val drawingPart = drawingName?.trim()?.takeIf { it.isNotBlank() }
        // The subtitle is "LEGEND" alone, or "LEGEND  •  " followed by the trimmed drawing name
        // when one is given.
        val subtitleText = buildString {
            append("LEGEND")
            if (drawingPart != null) {
                append("  •  ")
                append(drawingPart)
            }
        }
        val subtitleDrawn = ellipsize(subtitleText, textMaxTitle, tp)
        canvas.drawText(subtitleDrawn, boxL + innerPadX, boxT + 43f * scale, tp)

        // Starts below the header plus the same 6-unit gap counted in estimateBoxHeight;
        // drawSectionHeader and both row loops advance it.
        var curY = boxT + headerH + 6f * scale
        val sectionGapH = 22f * scale
        val rowHeight = 28f * scale
        val swatchSize = 9f * scale
        val swatchCX = boxL + innerPadX + 10f * scale
        val textStartX = boxL + innerPadX + 28f * scale
        val countX = boxR - innerPadX

        val footerH = 30f * scale
        // Rows must end above this line, which keeps the 30-unit footer and its 4-unit gap clear.
        val contentBottom = boxB - footerH - 4f * scale

        // Section title band; advances curY past it.
        fun drawSectionHeader(title: String) {
            // Draws a light band with a top rule and the title near two-thirds of the band height,
            // then moves curY down by the band height.
            p.style = Paint.Style.FILL
            p.color = Color.parseColor("#F1F5F9")
            canvas.drawRect(RectF(boxL, curY, boxR, curY + sectionGapH), p)
            p.style = Paint.Style.STROKE
            p.color = Color.parseColor("#E2E8F0")
            p.strokeWidth = 1f * scale
            canvas.drawLine(boxL, curY, boxR, curY, p)
            tp.color = Color.parseColor("#64748B")
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 8.8f * scale
            tp.textAlign = Paint.Align.LEFT
            canvas.drawText(title, boxL + innerPadX, curY + sectionGapH * 0.66f, tp)
            curY += sectionGapH
        }

        // Rounded count pill right-aligned at countX.
        fun drawCountBadge(countStr: String, cy: Float) {
            // Measures with the text settings tp holds on entry, which in both callers are the
            // 11-unit bold label settings; the badge is at least 20 units wide.
            val badgeTxtW = tp.measureText(countStr)
            val badgeWidth = maxOf(20f * scale, badgeTxtW + 10f * scale)
            p.style = Paint.Style.FILL
            p.color = Color.parseColor("#0EA5E9")
            canvas.drawRoundRect(
                RectF(countX - badgeWidth, cy - 10f * scale, countX, cy + 10f * scale),
                6f * scale, 6f * scale, p
            )
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.color = Color.WHITE
            tp.textSize = 10.5f * scale
            tp.textAlign = Paint.Align.CENTER
            canvas.drawText(countStr, countX - badgeWidth / 2f, cy + 4.2f * scale, tp)
        }

        // With nothing to list, a single centred message fills the space counted as the empty
        // state.
        if (pinRows.isEmpty() && shapeRows.isEmpty()) {
            tp.color = Color.parseColor("#64748B")
            tp.typeface = Typeface.DEFAULT
            tp.textSize = 11f * scale
            tp.textAlign = Paint.Align.CENTER
            canvas.drawText("No pins or shapes placed yet", boxRect.centerX(), curY + 20f * scale, tp)
        } else {
            // ── Pins section ────────────────────────────────────────────────────────────────
            if (pinRows.isNotEmpty() && curY + sectionGapH < contentBottom) {
                // The header shows the total pin count, while each row's badge shows only that
                // group's count.
                drawSectionHeader("PINS (${ann.pins.size})")
                for (pr in pinRows) {
                    // Stops before a row would cross contentBottom, so groups that don't fit are
                    // left out while the footer total still counts them.
                    if (curY + rowHeight > contentBottom) break
                    val rowCY = curY + rowHeight / 2f
                    // The colour hex is parsed with Color.RED passed as the fallback.
                    val swatchColor = parseHexColor(pr.colorHex, Color.RED)

                    p.style = Paint.Style.FILL
                    p.color = swatchColor
                    canvas.drawCircle(swatchCX, rowCY, swatchSize, p)
                    p.style = Paint.Style.STROKE
                    p.color = Color.WHITE
                    p.strokeWidth = 1.6f * scale
                    canvas.drawCircle(swatchCX, rowCY, swatchSize, p)

                    // The resolved emoji is drawn centred on the filled circle swatch, over its
                    // white ring.
                    val emoji = PinCatalog.resolveEmoji(pr.baseType)
                    tp.textSize = 9.5f * scale
                    tp.textAlign = Paint.Align.CENTER
                    tp.color = Color.WHITE
                    canvas.drawText(emoji, swatchCX, rowCY + 3.5f * scale, tp)

                    tp.color = Color.parseColor("#1E293B")
                    tp.typeface = Typeface.DEFAULT_BOLD
                    tp.textSize = 11f * scale
                    tp.textAlign = Paint.Align.LEFT
                    // Label width leaves 34 units before the count column for the badge.
                    val labelMax = countX - 34f * scale - textStartX
                    canvas.drawText(ellipsize(pr.baseType, labelMax, tp), textStartX, rowCY + 4f * scale, tp)

                    drawCountBadge(pr.count.toString(), rowCY)

                    p.style = Paint.Style.STROKE
                    p.color = Color.parseColor("#E2E8F0")
                    p.strokeWidth = 0.9f * scale
                    canvas.drawLine(boxL + innerPadX, curY + rowHeight, boxR - innerPadX, curY + rowHeight, p)

                    curY += rowHeight
                }
                // Matches the 4-unit post-section gap in estimateBoxHeight.
                curY += 4f * scale
            }

            // ── Shapes section ──────────────────────────────────────────────────────────────
            if (shapeRows.isNotEmpty() && curY + sectionGapH < contentBottom) {
                // Like the pins header, this counts every shape, not the number of grouped rows.
                drawSectionHeader("SHAPES (${ann.shapes.size})")
                for (sr in shapeRows) {
                    // The same overflow check as the pins loop, so a long pin list can leave no
                    // room for shape rows.
                    if (curY + rowHeight > contentBottom) break
                    val rowCY = curY + rowHeight / 2f
                    val strokeColor = parseHexColor(sr.colorHex, Color.RED)
                    // The fill colour falls back to the stroke colour, and a bad fill hex falls
                    // back to the already parsed stroke colour.
                    val swatchFillInt = parseHexColor(
                        sr.fillColorHex ?: sr.colorHex, strokeColor
                    )
                    // Keeps the fill's RGB at alpha 135 of 255, about 53% opacity, so the outline
                    // stays visible over the fill.
                    val alphaFill = Color.argb(135, Color.red(swatchFillInt), Color.green(swatchFillInt), Color.blue(swatchFillInt))

                    val swatchRad = 7.5f * scale
                    val lw = 2.2f * scale
                    // Round caps and joins stay set on p for the rest of the card, including the
                    // divider and footer lines.
                    p.strokeCap = Paint.Cap.ROUND
                    p.strokeJoin = Paint.Join.ROUND
                    p.strokeWidth = lw

                    // Each kind gets a small icon centred at swatchCX; closed kinds draw the fill
                    // first and then the border, so the outline lands on top.
                    when (sr.kind) {
                        "circle" -> {
                            if (sr.filled) {
                                p.style = Paint.Style.FILL; p.color = alphaFill
                                canvas.drawCircle(swatchCX, rowCY, swatchRad, p)
                            }
                            if (sr.hasBorder) {
                                p.style = Paint.Style.STROKE; p.color = strokeColor
                                canvas.drawCircle(swatchCX, rowCY, swatchRad, p)
                            }
                        }
                        "rect" -> {
                            // The rectangle is 0.78 as tall as it is wide, so it reads differently
                            // from the circle swatch.
                            val rr = RectF(swatchCX - swatchRad, rowCY - swatchRad * 0.78f, swatchCX + swatchRad, rowCY + swatchRad * 0.78f)
                            if (sr.filled) {
                                p.style = Paint.Style.FILL; p.color = alphaFill
                                canvas.drawRect(rr, p)
                            }
                            if (sr.hasBorder) {
                                p.style = Paint.Style.STROKE; p.color = strokeColor
                                canvas.drawRect(rr, p)
                            }
                        }
                        "triangle" -> {
                            // The triangle's apex sits at the top and its base sits 0.85 radius
                            // below centre.
                            val tri = Path().apply {
                                moveTo(swatchCX, rowCY - swatchRad)
                                lineTo(swatchCX + swatchRad, rowCY + swatchRad * 0.85f)
                                lineTo(swatchCX - swatchRad, rowCY + swatchRad * 0.85f)
                                close()
                            }
                            if (sr.filled) {
                                p.style = Paint.Style.FILL; p.color = alphaFill
                                canvas.drawPath(tri, p)
                            }
                            if (sr.hasBorder) {
                                p.style = Paint.Style.STROKE; p.color = strokeColor
                                canvas.drawPath(tri, p)
                            }
                        }
                        "polygon" -> {
                            // A fixed irregular five-sided outline stands for every polygon,
                            // including lines merged in as polygons.
                            val poly = Path().apply {
                                moveTo(swatchCX - swatchRad * 0.85f, rowCY - swatchRad * 0.55f)
                                lineTo(swatchCX + swatchRad * 0.45f, rowCY - swatchRad * 0.85f)
                                lineTo(swatchCX + swatchRad * 0.9f,  rowCY + swatchRad * 0.25f)
                                lineTo(swatchCX,                      rowCY + swatchRad * 0.85f)
                                lineTo(swatchCX - swatchRad * 0.85f, rowCY + swatchRad * 0.45f)
                                close()
                            }
                            if (sr.filled) {
                                p.style = Paint.Style.FILL; p.color = alphaFill
                                canvas.drawPath(poly, p)
                            }
                            if (sr.hasBorder) {
                                p.style = Paint.Style.STROKE; p.color = strokeColor
                                canvas.drawPath(poly, p)
                            }
                        }
                        "arrow" -> {
                            // A diagonal shaft followed by two short strokes from its upper-right
                            // end forms the arrowhead.
                            p.style = Paint.Style.STROKE; p.color = strokeColor
                            canvas.drawLine(swatchCX - swatchRad, rowCY + swatchRad * 0.55f, swatchCX + swatchRad, rowCY - swatchRad * 0.55f, p)
                            canvas.drawLine(swatchCX + swatchRad, rowCY - swatchRad * 0.55f, swatchCX + swatchRad * 0.25f, rowCY - swatchRad * 0.60f, p)
                            canvas.drawLine(swatchCX + swatchRad, rowCY - swatchRad * 0.55f, swatchCX + swatchRad * 0.65f, rowCY + swatchRad * 0.15f, p)
                        }
                        "pen" -> {
                            // Two quadratic curves make an S-shaped stroke for freehand pen
                            // shapes.
                            val wave = Path().apply {
                                moveTo(swatchCX - swatchRad,          rowCY + 2f * scale)
                                quadTo(swatchCX - swatchRad * 0.35f, rowCY - swatchRad * 0.8f, swatchCX, rowCY)
                                quadTo(swatchCX + swatchRad * 0.35f, rowCY + swatchRad * 0.8f, swatchCX + swatchRad, rowCY - 2f * scale)
                            }
                            p.style = Paint.Style.STROKE; p.color = strokeColor
                            canvas.drawPath(wave, p)
                        }
                        "ruler" -> {
                            p.style = Paint.Style.STROKE; p.color = strokeColor
                            canvas.drawLine(swatchCX - swatchRad, rowCY, swatchCX + swatchRad, rowCY, p)
                            // Two short vertical end ticks mark the ruler icon's ends.
                            canvas.drawLine(swatchCX - swatchRad, rowCY - 4f * scale, swatchCX - swatchRad, rowCY + 4f * scale, p)
                            canvas.drawLine(swatchCX + swatchRad, rowCY - 4f * scale, swatchCX + swatchRad, rowCY + 4f * scale, p)
                        }
                        else -> { // line and any other kind
                            p.style = Paint.Style.STROKE; p.color = strokeColor
                            canvas.drawLine(swatchCX - swatchRad, rowCY + swatchRad * 0.55f, swatchCX + swatchRad, rowCY - swatchRad * 0.55f, p)
                        }
                    }

                    // The length is shown only above 0.01 m; Locale.UK keeps a dot as decimal
                    // separator, e.g. 5.0 m prints "Wall (5.0m)".
                    val labelToPrint = if (sr.totalMeters != null && sr.totalMeters > 0.01) {
                        "${sr.label} (${String.format(Locale.UK, "%.1fm", sr.totalMeters)})"
                    } else {
                        sr.label
                    }
                    tp.color = Color.parseColor("#1E293B")
                    tp.typeface = Typeface.DEFAULT_BOLD
                    tp.textSize = 11f * scale
                    tp.textAlign = Paint.Align.LEFT
                    // Uses the same width as pin labels, so a long name plus length is cut off
                    // before the badge.
                    val labelMax = countX - 34f * scale - textStartX
                    canvas.drawText(ellipsize(labelToPrint, labelMax, tp), textStartX, rowCY + 4f * scale, tp)

                    drawCountBadge(sr.count.toString(), rowCY)

                    p.style = Paint.Style.STROKE
                    p.color = Color.parseColor("#E2E8F0")
                    p.strokeWidth = 0.9f * scale
                    canvas.drawLine(boxL + innerPadX, curY + rowHeight, boxR - innerPadX, curY + rowHeight, p)

                    curY += rowHeight
                }
            }
        }

        // ── Footer ──────────────────────────────────────────────────────────────────────────
        val footerTop = boxB - footerH
        // The footer is painted over the bottom of the card, inside the clip, after all rows.
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#F8FAFC")
        canvas.drawRect(boxL, footerTop, boxR, boxB, p)

        p.style = Paint.Style.STROKE
        p.color = Color.parseColor("#CBD5E1")
        p.strokeWidth = 1.2f * scale
        canvas.drawLine(boxL, footerTop, boxR, footerTop, p)

        tp.color = Color.parseColor("#0F172A")
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.textSize = 10.5f * scale
        tp.textAlign = Paint.Align.LEFT
        canvas.drawText("TOTAL", boxL + innerPadX, footerTop + 19f * scale, tp)

        tp.textAlign = Paint.Align.RIGHT
        tp.color = Color.parseColor("#0284C7")
        // The total counts every pin and shape, including any rows that were left out for lack of
        // space.
        val totalItems = ann.pins.size + ann.shapes.size
        canvas.drawText("$totalItems item(s)", countX, footerTop + 19f * scale, tp)

        // Ends the rounded clip begun after the card background.
        canvas.restore()

        // Outer border
        p.style = Paint.Style.STROKE
        // The border is stroked on the unclipped canvas so its full width shows around the rounded
        // card.
        p.color = Color.parseColor("#0F172A")
        p.strokeWidth = 2.2f * scale
        canvas.drawRoundRect(boxRect, 8f * scale, 8f * scale, p)

        // Restores the state saved before the shadow, leaving the canvas as the caller passed it.
        canvas.restore()
    }

    /*
     * Builds a multi-page letter-size PDF from a list of content URIs. Each source is rendered page by
     * page into a bitmap, or replaced by a drawn placeholder floor plan. A square region around a
     * focus point is cropped from that bitmap and scaled into a framed panel with a red reticle, and a
     * header card, layer chip and footer with a scale ratio are drawn around it. The private helpers
     * lay out a legend box: they produce labels, estimate height, shorten text, and draw section
     * bands, count pills and triangle paths. They share caller-owned Paint objects, which they mutate,
     * and a Ref cursor, which they advance.
     */

    // Human-readable legend label for a shape kind.
    private fun shapeKindLabel(kind: String, filled: Boolean): String {
        // Only circle, polygon, rect and triangle change their label when filled; pen, line, arrow
        // and ruler ignore the flag. Any unknown kind becomes "Shape", so for example ("rect",
        // true) gives "Square (Filled)" and ("hexagon", true) gives "Shape".
        return when (kind) {
            "circle" -> if (filled) "Circle (Filled)" else "Circle"
            "polygon" -> if (filled) "Area / Polygon" else "Polygon"
            "pen" -> "Freehand"
            "line" -> "Line / Wall"
            "rect" -> if (filled) "Square (Filled)" else "Square"
            "arrow" -> "Arrow"
            "ruler" -> "Measurement"
            "triangle" -> if (filled) "Triangle (Filled)" else "Triangle"
            else -> "Shape"
        }
    }

    // Height the legend box needs for the given rows at the given scale.
    private fun estimateBoxHeight(
        pinRows: List<PinLegendEntry>,
        shapeRows: List<ShapeLegendEntry>,
        scale: Float
    ): Float {
        // All measurements are base sizes multiplied by scale, so the estimate grows linearly with
        // scale.
        val headerH = 56.0f * scale
        val sectionH = 22.0f * scale
        val rowH = 28.0f * scale
        val footerH = 30.0f * scale
        // The fixed part is header, footer and a 14-unit gap. At scale 1 with two pin rows and no
        // shape rows this gives 100 + (2*28 + 22 + 6) = 184.
        var total = headerH + footerH + 14.0f * scale
        // With no rows at all, a single 34-unit block replaces both sections, so an empty legend
        // at scale 1 measures 134.
        if (pinRows.isEmpty() && shapeRows.isEmpty()) {
            total += 34.0f * scale
        } else {
            // Each non-empty section adds its rows, one section band and a 6-unit gap; an empty
            // section adds nothing.
            if (pinRows.isNotEmpty()) {
                total += pinRows.size * rowH + sectionH + scale * 6.0f
            }
            if (shapeRows.isNotEmpty()) {
                total += shapeRows.size * rowH + sectionH + 6.0f * scale
            }
        }
        return total
    }

    // Shortens the text with a trailing ellipsis until it fits into maxWidth.
    private fun ellipsize(text: String, maxWidth: Float, paint: Paint): String {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (paint.measureText(text) <= maxWidth) {
            return text
        }
        // Shortens the prefix one character at a time, measuring the prefix plus the ellipsis on
        // each pass, so the cost grows with text length times measureText.
        var cut = text.length
        // The loop stops at one character, so the result can still be wider than maxWidth when
        // even one character plus the ellipsis does not fit.
        while (cut > 1) {
            if (paint.measureText(text.substring(0, cut) + "\u2026") <= maxWidth) {
                break
            }
            cut--
        }
        return text.substring(0, cut.coerceAtLeast(1)) + "\u2026"
    }

    // Draws a section band with its title and the "QTY" column header, then advances curY.
    private fun drawSectionHeader(
        p: Paint,
        canvas: Canvas,
        left: Float,
        curY: Ref.FloatRef,
        right: Float,
        sectionH: Float,
        tp: Paint,
        s: Ref.FloatRef,
        padX: Float,
        countRightX: Float,
        title: String
    ) {
        // Mutates the caller's p and tp (style, color, typeface, size, alignment), so later
        // drawing with those paints must set whatever it depends on again.
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#F1F5F9")
        canvas.drawRect(left, curY.element, right, curY.element + sectionH, p)
        tp.color = Color.parseColor("#475569")
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.textSize = s.element * 9.5f
        tp.textAlign = Paint.Align.LEFT
        // Both labels share the baseline 14.5*s below the band top. "QTY" is right-aligned at
        // countRightX, the same x that drawCountBadge uses for its pill's right edge, so the
        // header lines up with the counts below it.
        canvas.drawText(title, left + padX, curY.element + s.element * 14.5f, tp)
        tp.textAlign = Paint.Align.RIGHT
        canvas.drawText("QTY", countRightX, curY.element + s.element * 14.5f, tp)
        // Advancing through the shared Ref moves the caller's cursor, so the next row starts
        // directly below the band.
        curY.element += sectionH
    }

    // Draws a rounded pill with the count, right-aligned at countRightX.
    private fun drawCountBadge(
        tp: Paint,
        s: Ref.FloatRef,
        countRightX: Float,
        p: Paint,
        canvas: Canvas,
        countText: String,
        centerY: Float
    ) {
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.textSize = s.element * 11.0f
        tp.textAlign = Paint.Align.CENTER
        // The pill is 12*s wider than the text, with a minimum of 24*s. At s=1, text 8 wide gives
        // a 24 pill and text 20 wide gives 32.
        val tw = tp.measureText(countText)
        val pillW = (s.element * 12.0f + tw).coerceAtLeast(s.element * 24.0f)
        val pillH = s.element * 18.0f
        // The pill is 18*s tall, centred vertically on centerY, and extends leftward from
        // countRightX.
        val pillRect = RectF(countRightX - pillW, centerY - pillH / 2.0f, countRightX, pillH / 2.0f + centerY)
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#E2E8F0")
        canvas.drawRoundRect(pillRect, s.element * 5.0f, s.element * 5.0f, p)
        tp.color = Color.parseColor("#0F172A")
        // With CENTER alignment set above, the text centres on the pill; the baseline sits 4*s
        // below centerY to centre the glyphs vertically.
        canvas.drawText(countText, pillRect.centerX(), s.element * 4.0f + centerY, tp)
    }

    // Triangle inside the given box, pointing in the screen direction corrected by the canvas rotation.
    private fun buildTrianglePath(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        orientation: String,
        canvasRotationAngle: Int
    ): Path {
        // Normalises the two corners, so the points may be given in any order.
        var minX = min(x1, x2)
        var maxX = maxOf(x1, x2)
        var minY = min(y1, y2)
        var maxY = maxOf(y1, y2)
        var w = maxX - minX
        var h = maxY - minY
        // Degenerate boxes get an equilateral-like size from the other side.
        if (h < 5.0f && w >= 5.0f) {
            // 0.866 is the height-to-side ratio of an equilateral triangle. The new height is
            // centred on the original y, so x1=0, x2=100, y1=y2=50 gives h=86.6 and minY=6.7.
            h = w * 0.866f
            minY = min(y1, y2) - h / 2.0f
            maxY = minY + h
        }
        // When this runs after the previous branch, h is already at least 5 and w is at least 5,
        // so at most one branch changes the box. If both sides are under 5, the box is kept as is.
        if (w < 5.0f && h >= 5.0f) {
            w = h * 1.155f
            minX = min(x1, x2) - w / 2.0f
            maxX = minX + w
        }
        val cx = w / 2.0f + minX
        val cy = h / 2.0f + minY
        // A non-numeric orientation is treated as 0 degrees.
        val screenAngle = orientation.toIntOrNull() ?: 0
        // Subtracting the canvas rotation keeps the on-screen direction. For example orientation
        // "90" on a canvas rotated 90 gives 0, which is apex up. Adding 360 keeps the result
        // non-negative for rotations up to 360 above the orientation.
        val angle = (screenAngle - canvasRotationAngle + 360) % 360
        return Path().apply {
            // Only exact 90, 180 and 270 get their own shape (apex right, down and left). Every
            // other value, such as 45, draws the apex at the top edge's midpoint.
            when (angle) {
                90 -> {
                    moveTo(maxX, cy)
                    lineTo(minX, maxY)
                    lineTo(minX, minY)
                }
                180 -> {
                    moveTo(cx, maxY)
                    lineTo(minX, minY)
                    lineTo(maxX, minY)
                }
                270 -> {
                    moveTo(minX, cy)
                    lineTo(maxX, minY)
                    lineTo(maxX, maxY)
                }
                else -> {
                    moveTo(cx, minY)
                    lineTo(maxX, maxY)
                    lineTo(minX, maxY)
                }
            }
            close()
        }
    }

    // Placeholder floor plan used when no page bitmap is available.
    fun createArchitecturalBlueprintFallback(width: Int, height: Int): Bitmap {
        // The caller owns the returned ARGB_8888 bitmap and must recycle it; mergeUrisToSinglePdf
        // does so after drawing.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val gridPaint = Paint().apply {
            color = Color.parseColor("#f1f1f1")
            strokeWidth = 2.0f
        }
        var x = 0.0f
        // Grid lines are drawn every 24 px on both axes, starting at 0.
        while (x < width) {
            canvas.drawLine(x, 0.0f, x, height.toFloat(), gridPaint)
            x += 24.0f
        }
        var y = 0.0f
        while (y < height) {
            canvas.drawLine(0.0f, y, width.toFloat(), y, gridPaint)
            y += 24.0f
        }
        val wallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#27272a")
            style = Paint.Style.STROKE
            strokeWidth = 4.0f
        }
        // Walls and room labels use fixed pixel coordinates, so only the outer rectangle and the
        // height- or width-based walls adapt to the bitmap size.
        canvas.drawRect(50.0f, 40.0f, width - 50.0f, height - 40.0f, wallPaint)
        canvas.drawLine(300.0f, 40.0f, 300.0f, height * 0.55f, wallPaint)
        canvas.drawLine(50.0f, height * 0.55f, width * 0.65f, height * 0.55f, wallPaint)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#71717a")
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = 16.0f
        canvas.drawText("MAIN SERVER ROOM", 80.0f, 90.0f, paint)
        canvas.drawText("ENGINEERING FLOOR", 340.0f, 140.0f, paint)
        canvas.drawText("CONFERENCE SUITE", 340.0f, height - 90.0f, paint)
        return bmp
    }

    /**
     * Runs on the IO dispatcher. Returns success with the number of pages written, or failure
     * holding any Exception thrown during reading, rendering or writing.
     */
    suspend fun mergeUrisToSinglePdf(
        uris: List<Uri>,
        outputPdfFile: File
    ): Result<Int> {
        return withContext(Dispatchers.IO) {
            try {
                val document = PdfDocument()
                // At 72 dpi the units are PDF points, so a letter page is 612 x 792.
                val dpi = 72.0f
                val letterWidth = (8.5f * dpi).toInt()
                val letterHeight = (11.0f * dpi).toInt()
                val pageSize = PageSize(letterWidth, letterHeight)

                // Counts pages across all URIs, so page numbers keep increasing from one source to
                // the next.
                var pageNumber = 1

                uris.forEach { uri ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    // A URI whose stream cannot be opened is skipped and adds no pages.
                    if (bytes == null) return@forEach

                    val pageSizes = PdfInMemoryTool.getPageSizesPx(bytes)
                    // An empty page-size list means the bytes are not read as a PDF; such a source
                    // gets one page drawn from a 2480 x 2480 placeholder.
                    val isRealPdf = pageSizes.isNotEmpty()
                    val totalPages = if (isRealPdf) pageSizes.size else 1

                    var center = findDeepestMachineryCoordinates(uri)
                    if (center == null) {
                        // Used as the focus point when findDeepestMachineryCoordinates returns
                        // null.
                        center = Pair(870.0f, 740.0f)
                    }

                    for (i in 0 until totalPages) {
                        // The post-increment gives every page a distinct 1-based number in the
                        // output document.
                        val pageInfo = PdfDocument.PageInfo.Builder(pageSize.width, pageSize.height, pageNumber++).create()
                        val page = document.startPage(pageInfo)
                        val canvas = page.canvas

                        val sourceW = if (isRealPdf) pageSizes[i].first else 2480
                        val sourceH = if (isRealPdf) pageSizes[i].second else 2480

                        var bitmap: Bitmap? = null
                        if (isRealPdf) {
                            bitmap = PdfInMemoryTool.renderPdfByteArrayPageToBitmapSync(bytes, i, sourceW, sourceH)
                        }
                        // A null render falls back to the placeholder, so a bitmap always reaches
                        // the drawing code below.
                        if (bitmap == null) {
                            bitmap = createArchitecturalBlueprintFallback(sourceW, sourceH)
                        }

                        if (bitmap != null) {
                            val srcWidth = bitmap.width
                            val srcHeight = bitmap.height

                            // The crop is a square one third of the longer side, centred on the
                            // focus point. For 2480 x 2480 with focus (870, 740), cropSize is 826
                            // and the crop is Rect(457, 327, 1283, 1153).
                            val cropSize = maxOf(srcWidth, srcHeight) / 3

                            val halfCrop = cropSize / 2
                            val focusedCrop = Rect(
                                (center.first - halfCrop).toInt(),
                                (center.second - halfCrop).toInt(),
                                (center.first + halfCrop).toInt(),
                                (center.second + halfCrop).toInt()
                            )

                            val padding = (20.0f * (dpi / 72.0f)).toInt()
                            val targetMarginX = (0.75f * dpi).toInt()
                            // On letter at 72 dpi the drawable area is 612 - 108 - 40 = 464 wide
                            // and (356 - 40) = 316 high, since 0.45 of 792 truncates to 356.
                            val drawableWidth = pageSize.width - (2 * targetMarginX) - (2 * padding)
                            val drawableHeight = (pageSize.height * 0.45f).toInt() - (2 * padding)

                            // Uses the smaller ratio so the whole crop fits. For the 826 crop,
                            // min(464/826, 316/826) is about 0.3826, giving a 316 x 316 image.
                            val scale = min(drawableWidth / focusedCrop.width().toFloat(), drawableHeight / focusedCrop.height().toFloat())
                            val targetW = (focusedCrop.width() * scale).toInt()
                            val targetH = (focusedCrop.height() * scale).toInt()

                            // Centres the image inside the drawable area using integer division;
                            // the example gives offsetX 54 + 74 = 128 and offsetY 24 + 0 = 24.
                            val offsetX = targetMarginX + (drawableWidth - targetW) / 2
                            val offsetY = (24.0f * (dpi / 72.0f)).toInt() + (drawableHeight - targetH) / 2

                            // The panel adds padding on every side, so the example panel spans
                            // 128..484 horizontally and 24..380 vertically.
                            val destRect = Rect(offsetX, offsetY, offsetX + targetW + (2 * padding), offsetY + targetH + (2 * padding))
                            val containerBgRect = RectF(
                                destRect.left.toFloat(),
                                destRect.top.toFloat(),
                                destRect.right.toFloat(),
                                destRect.bottom.toFloat()
                            )

                            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#f4f4f5".toColorInt()
                                this.style = Paint.Style.FILL
                            }
                            // Fill and border are drawn before the bitmap so the image sits on top
                            // of the card.
                            canvas.drawRoundRect(containerBgRect, 12f, 12f, bgPaint)

                            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#e4e4e7".toColorInt()
                                this.style = Paint.Style.STROKE
                                this.strokeWidth = 1f
                            }
                            canvas.drawRoundRect(containerBgRect, 12f, 12f, borderPaint)

                            // Insetting by padding brings the rectangle back to exactly targetW x
                            // targetH.
                            val contentRect = Rect(
                                destRect.left + padding,
                                destRect.top + padding,
                                destRect.right - padding,
                                destRect.bottom - padding
                            )
                            val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                                this.isFilterBitmap = true
                            }
                            // Scales the focused crop region into contentRect, with bitmap
                            // filtering smoothing the downscale.
                            canvas.drawBitmap(bitmap, focusedCrop, contentRect, bitmapPaint)

                            var reticulePainter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = Color.RED
                                this.style = Paint.Style.STROKE
                                this.strokeWidth = 2f
                            }
                            // A 2 pt red frame outlines the image, then a thinner paint draws the
                            // reticle.
                            canvas.drawRect(contentRect, reticulePainter)

                            reticulePainter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = Color.RED
                                this.style = Paint.Style.STROKE
                                this.strokeWidth = 0.5f
                            }
                            // The crosshair sits at the image centre, which is the focus point
                            // because the crop is centred on it. The circle radius is 10 and each
                            // arm reaches 15 from the centre.
                            val reticleRadius = (10f * (dpi / 72f))
                            val cx = contentRect.centerX()
                            val cy = contentRect.centerY()
                            canvas.drawCircle(cx.toFloat(), cy.toFloat(), reticleRadius, reticulePainter)
                            canvas.drawLine(cx - (reticleRadius * 1.5f), cy.toFloat(), cx + (reticleRadius * 1.5f), cy.toFloat(), reticulePainter)
                            canvas.drawLine(cx.toFloat(), cy - (reticleRadius * 1.5f), cx.toFloat(), cy + (reticleRadius * 1.5f), reticulePainter)

                            val boxX = (5.0f * dpi).toInt()
                            val boxY = (0.5f * dpi).toInt()
                            // The header card and the footer line both span from boxX to boxX +
                            // boxWidth, which is the page width minus boxX taken off each side.
                            val boxWidth = pageSize.width - (2 * boxX)
                            val boxHeight = (2.5f * dpi).toInt()

                            val headerRect = RectF(boxX.toFloat(), boxY.toFloat(), (boxX + boxWidth).toFloat(), (boxY + boxHeight).toFloat())

                            val headerBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#fafafa".toColorInt()
                                this.style = Paint.Style.FILL
                            }
                            canvas.drawRoundRect(headerRect, 10f, 10f, headerBgPaint)

                            val headerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#e4e4e7".toColorInt()
                                this.style = Paint.Style.STROKE
                                this.strokeWidth = 1f
                            }
                            canvas.drawRoundRect(headerRect, 10f, 10f, headerBorderPaint)

                            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#27272a".toColorInt()
                                this.textSize = (11f * (dpi / 72f))
                                this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                            }
                            canvas.drawText("PROJECT: Enterprise Framework Core", headerRect.left + (0.16f * dpi), headerRect.top + (0.5f * dpi), textPaint)

                            val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#71717a".toColorInt()
                                this.textSize = (8.5f * (dpi / 72f))
                                this.typeface = Typeface.DEFAULT
                            }
                            canvas.drawText("LEVEL: Ground Floor Plan", headerRect.left + (0.16f * dpi), headerRect.top + (1.1f * dpi), subTextPaint)

                            // Reuses subTextPaint with larger bold right-aligned text for the page
                            // counter on the header's right edge.
                            subTextPaint.apply {
                                this.color = "#71717a".toColorInt()
                                this.textSize = (10f * (dpi / 72f))
                                this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                this.textAlign = Paint.Align.RIGHT
                            }
                            canvas.drawText("PAGE ${i + 1} OF ${if (isRealPdf) totalPages else 1}", headerRect.right - (0.16f * dpi), headerRect.top + (0.5f * dpi), subTextPaint)

                            val layerLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#52525b".toColorInt()
                                this.textSize = (9.5f * (dpi / 72f))
                                this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                this.textAlign = Paint.Align.LEFT
                            }
                            canvas.drawText("ACTIVE INSPECTOR LAYER", headerRect.left + (0.16f * dpi), headerRect.top + (1.85f * dpi), layerLabelPaint)

                            val layerChipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#e0e7ff".toColorInt()
                                this.style = Paint.Style.FILL
                            }
                            val layerChipRect = RectF(headerRect.left + (1.95f * dpi), headerRect.top + (1.6f * dpi), headerRect.left + (3.4f * dpi), headerRect.top + (2.1f * dpi))
                            canvas.drawRoundRect(layerChipRect, 8f, 8f, layerChipPaint)

                            // Switches the label paint to indigo with centred alignment so the
                            // chip text centres on layerChipRect.
                            layerLabelPaint.apply {
                                this.color = "#4338ca".toColorInt()
                                this.textAlign = Paint.Align.CENTER
                            }
                            // Shows the focus point with each coordinate truncated to an integer.
                            canvas.drawText("Focused Machine Zoom X: ${center.first.toInt()}, Y: ${center.second.toInt()}", layerChipRect.centerX(), layerChipRect.top + (0.30f * dpi), layerLabelPaint)

                            // Places the footer rule 0.5 inch above the page bottom, at 756 on
                            // letter.
                            val footerY = pageSize.height - (0.5f * dpi)
                            val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.strokeWidth = 1f
                                this.color = "#e4e4e7".toColorInt()
                                this.style = Paint.Style.STROKE
                            }
                            canvas.drawLine(boxX.toFloat(), footerY, (boxX + boxWidth).toFloat(), footerY, footerPaint)

                            val footerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = "#a1a1aa".toColorInt()
                                this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                this.textAlign = Paint.Align.LEFT
                            }
                            canvas.drawText("BLUEPRINT OS ENGINE  0.1.4 • CAD", boxX.toFloat(), footerY + (0.2f * dpi), footerTextPaint)

                            footerTextPaint.textAlign = Paint.Align.RIGHT
                            // Converts the fit scale into a ratio, truncated and at least 1. A
                            // scale of about 0.3826 gives 100/0.3826, about 261, shown as "SCALE:
                            // 1/261".
                            canvas.drawText("SCALE: 1/${maxOf(1, (100 / scale).toInt())}", (boxX + boxWidth).toFloat(), footerY + (0.2f * dpi), footerTextPaint)

                            // Both rendered and placeholder bitmaps are created for this page
                            // only, so each is recycled once it has been drawn.
                            bitmap.recycle()
                        }
                        // PdfDocument allows one open page at a time, so every startPage is closed
                        // here before the next page begins.
                        document.finishPage(page)
                    }
                }
                // Creates missing parent directories; the document is written out before it is
                // closed.
                outputPdfFile.parentFile?.mkdirs()
                FileOutputStream(outputPdfFile).use { out -> document.writeTo(out) }
                document.close()

                // pageNumber started at 1 and was incremented once per page, so subtracting 1
                // gives the page count. It is 0 when every URI was skipped, in which case an empty
                // document is still written.
                Result.success(pageNumber - 1)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Finds the focus point for the zoomed panel: the centre of the grid cell with the most dark
     * (drawn) pixels on the first page, in the source pixels PdfInMemoryTool renders at. Returns
     * null for sources that are not read as a PDF, for blank pages, or when the URI cannot be read.
     */
    fun findDeepestMachineryCoordinates(uri: Uri): Pair<Float, Float>? {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val (w, h) = PdfInMemoryTool.getPageSizesPx(bytes).firstOrNull() ?: return null
        val bitmap = PdfInMemoryTool.renderPdfByteArrayPageToBitmapSync(bytes, 0, w, h) ?: return null
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        bitmap.recycle()

        // Cells are a twelfth of the shorter side, so the grid adapts to the page size.
        val cell = (min(w, h) / 12).coerceAtLeast(1)
        val cols = (w + cell - 1) / cell
        val counts = IntArray(cols * ((h + cell - 1) / cell))
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = pixels[y * w + x]
                // A pixel counts as drawn when it is mostly opaque and its luminance is below half.
                val luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                if (Color.alpha(p) > 128 && luma < 128) counts[(y / cell) * cols + x / cell]++
            }
        }
        val best = counts.indices.maxByOrNull { counts[it] } ?: return null
        if (counts[best] == 0) return null
        val cellX = best % cols
        val cellY = best / cols
        return Pair(
            min(cellX * cell + cell / 2f, w.toFloat()),
            min(cellY * cell + cell / 2f, h.toFloat())
        )
    }

    /*
     * Turns a blueprint drawing and its per-page annotations into a shareable file. The single suspend
     * entry point runs on the IO dispatcher and picks one of three branches by format. Each branch
     * merges a background bitmap with that page's annotations through renderAnnotatedBitmap, then
     * writes a PNG or a PdfDocument into the cache "exports" folder. It then switches to the main
     * dispatcher to share the file, and wraps the outcome in a Result.
     */

    // Writes the annotated drawing into the cache "exports" folder as a PNG, a single-page PDF
    // or a PDF with every page, then shares it on the main thread.
    suspend fun exportAndShareBlueprint(
        drawingName: String,
        localFile: File,
        currentBgBitmap: Bitmap?,
        currentPage: Int,
        totalPages: Int,
        allPageAnnotations: Map<Int, PageAnnotations>,
        scaleRatio: Double?,
        rotationAngle: Int,
        mirrorHorizontal: Boolean,
        format: String, // "png", "pdf-all", anything else gives a single-page pdf
        projectName: String
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val exportDir = File(context.cacheDir, "exports")
            exportDir.mkdirs()
            // Every character outside letters, digits, underscore and hyphen becomes "_", then the
            // name is lowercased, so "Level 2 Plan.v3" gives "level_2_plan_v3"; names differing
            // only in such characters map to the same file and overwrite it.
            val cleanName = drawingName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").lowercase()

            var outFile: File
            var mimeType: String

            if (format == "png") {
                outFile = File(exportDir, "$cleanName.png")
                // A page with no saved annotations falls back to an empty PageAnnotations, so it
                // still exports without markup.
                val activeAnnotations = allPageAnnotations[currentPage] ?: PageAnnotations()
                val merged = renderAnnotatedBitmap(
                    currentBgBitmap ?: loadBlueprintPage(localFile, currentPage).hiResBitmap,
                    activeAnnotations,
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal,
                    drawingName = drawingName,
                    projectName = projectName
                )
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                FileOutputStream(outFile).use { out ->
                    merged.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                mimeType = "image/png"
            } else if (format == "pdf-all") {
                outFile = File(exportDir, "${cleanName}_full_set.pdf")
                val pdfDocument = PdfDocument()
                // Pages are numbered from 1, matching the annotation map keys; a totalPages of
                // zero or less still exports page 1.
                for (p in 1..(if (totalPages > 0) totalPages else 1)) {
                    // The other pages are loaded again from localFile; the current page uses
                    // currentBgBitmap, which is all an image drawing has.
                    val pBitmap = if (p == currentPage && currentBgBitmap != null) currentBgBitmap else loadBlueprintPage(localFile, p).hiResBitmap
                    val activeAnnotations = allPageAnnotations[p] ?: PageAnnotations()
                    val mergedBmp = renderAnnotatedBitmap(
                        pBitmap,
                        activeAnnotations,
                        scaleRatio,
                        rotationAngle,
                        mirrorHorizontal,
                        drawingName = drawingName,
                        projectName = projectName
                    )
                    // The PDF page size in points equals the merged bitmap's pixel size, so the
                    // bitmap fills the page at offset 0,0.
                    val pageInfo = PdfDocument.PageInfo.Builder(mergedBmp.width, mergedBmp.height, p).create()
                    val page = pdfDocument.startPage(pageInfo)
                    page.canvas.drawBitmap(mergedBmp, 0f, 0f, null)
                    pdfDocument.finishPage(page)
                }
                // writeTo is called only after every page is finished, and close follows to
                // release the document.
                FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                pdfDocument.close()
                mimeType = "application/pdf"
            } else {
                outFile = File(exportDir, "$cleanName.pdf")
                val activeAnnotations = allPageAnnotations[currentPage] ?: PageAnnotations()
                val mergedBmp = renderAnnotatedBitmap(
                    currentBgBitmap ?: loadBlueprintPage(localFile, currentPage).hiResBitmap,
                    activeAnnotations,
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal,
                    drawingName = drawingName,
                    projectName = projectName
                )
                val pdfDocument = PdfDocument()
                // The lone page is numbered 1 whatever currentPage was.
                val pageInfo = PdfDocument.PageInfo.Builder(mergedBmp.width, mergedBmp.height, 1).create()
                val page = pdfDocument.startPage(pageInfo)
                page.canvas.drawBitmap(mergedBmp, 0f, 0f, null)
                pdfDocument.finishPage(page)
                FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                pdfDocument.close()
                mimeType = "application/pdf"
            }

            // Sharing runs on the main dispatcher, and the Result is returned only after
            // shareBlueprintFile returns.
            withContext(Dispatchers.Main) {
                shareBlueprintFile(outFile, mimeType, drawingName)
            }
            Result.success(outFile)
        } catch (e: Exception) {
            // Any exception from rendering, writing or sharing becomes a failed Result instead of
            // propagating.
            Result.failure(e)
        }
    }

    // Offers the exported file to other apps through the system share sheet. The file must lie in
    // the cache "exports" folder that res/xml/file_paths grants to the FileProvider.
    private fun shareBlueprintFile(file: File, mimeType: String, title: String) {
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The engine holds an application context, so the chooser starts in a new task.
        val chooser = Intent.createChooser(sendIntent, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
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

        /**
         * Authority of the FileProvider declared in the manifest for shared exports.
         */
        const val FILE_PROVIDER_AUTHORITY = "com.norvaza.app.fileprovider"

        private val boundsMeasurePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Parses a color string. Blank, missing or "transparent" values give 0 (fully transparent);
         * strings that cannot be parsed give [fallback].
         */
        fun parseHexColor(hex: String?, fallback: Int = Color.RED): Int {
            if (hex == null || hex.isBlank() || hex.equals("transparent", true)) return 0
            return try {
                Color.parseColor(hex.trim())
            } catch (e: Exception) {
                fallback
            }
        }

        /**
         * Split text into stacked lines on newlines, commas, slashes, semicolons or whitespace;
         * short single words are split into individual letters.
         */
        fun getStackedLines(text: String?): List<String> {
            val raw = text?.trim() ?: ""
            if (raw.isEmpty()) return emptyList()
            return when {
                raw.contains('\n') -> raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
                raw.contains(',') -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                raw.contains('/') -> raw.split('/').map { it.trim() }.filter { it.isNotEmpty() }
                raw.contains(';') -> raw.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                raw.contains(' ') && raw.length > 2 -> raw.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
                raw.length <= 12 -> raw.map { it.toString() }
                else -> listOf(raw)
            }
        }

        /**
         * Computes the local bounding box of a text annotation relative to its origin (0, 0)
         * before rotation, and stores it in the annotation's computed fields.
         *
         * @param textObj The text annotation to measure
         * @param paintToUse Optional paint to reuse for measurement (defaults to a shared instance)
         */
        fun computeTextLocalBounds(textObj: TextAnnotation, paintToUse: Paint? = null): RectF {
            val fontSize = max(6f, textObj.fontSize.toFloat())
            val isBold = textObj.fontWeight.equals("bold", true) ||
                         textObj.fontWeight == "600" ||
                         !textObj.isPdfReplacement

            // Use provided paint or shared measure paint
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tp.textSize = fontSize

            val isColumnStacked = (textObj.layout == "column" || textObj.layout == "column-stacked")
            val lines = if (isColumnStacked) {
                getStackedLines(textObj.text)
            } else {
                textObj.text.split("\n")
            }

            val lineHeight = fontSize * 1.3f
            // Widest line, but never narrower than 10
            var contentW = 10f
            for (ln in lines) {
                val w = tp.measureText(ln)
                if (w > contentW) contentW = w
            }

            val left: Float
            val top: Float
            val w: Float
            val h: Float

            if (textObj.isPdfReplacement) {
                val totalTextHeight = if (lines.isNotEmpty()) {
                    (lines.size - 1) * lineHeight + fontSize
                } else {
                    fontSize
                }

                // Padding derived from the box parsed from the original PDF
                val bLeft = textObj.boxLeft
                val bRight = textObj.boxRight
                val bTop = textObj.boxTop
                val bBottom = textObj.boxBottom

                val padX = max(6f, if (isColumnStacked) fontSize * 0.45f else abs(bLeft))
                val padTop = max(4f, abs(bTop + fontSize))
                val padBottom = max(4f, abs(bBottom))

                // The original box size is kept only while the text stays unrotated and unstacked
                val keepOriginalBox = !isColumnStacked && textObj.origRotation == textObj.rotation

                left = -padX
                top = -fontSize - padTop
                w = if (keepOriginalBox) {
                    max(bRight - bLeft, padX * 2f + contentW)
                } else {
                    padX * 2f + contentW
                }
                h = if (keepOriginalBox) {
                    max(bBottom - bTop, totalTextHeight + padTop + padBottom)
                } else {
                    totalTextHeight + padTop + padBottom
                }
            } else {
                // Box spanning from the ascent of the first line to the descent of the last
                val padX = max(8f, fontSize * 0.35f)
                val padY = max(5f, fontSize * 0.25f)
                val textTop = -fontSize * 0.76f
                val safeLines = lines.size.coerceAtLeast(1)
                val textBottom = (safeLines - 1) * lineHeight + fontSize * 0.14f

                left = -padX
                top = textTop - padY
                w = padX * 2f + contentW
                h = textBottom - textTop + padY * 2f
            }

            textObj.computedLeft = left
            textObj.computedTop = top
            textObj.computedWidth = w
            textObj.computedHeight = h

            return RectF(left, top, left + w, top + h)
        }

        /**
         * Computes world bounds for a TextAnnotation, measuring with [paintToUse]
         * or falling back to boundsMeasurePaint.
         */
        fun computeTextWorldBounds(textObj: TextAnnotation, paintToUse: Paint? = null): RectF {
            val local = computeTextLocalBounds(textObj, paintToUse)
            return RectF(textObj.x + local.left, textObj.y + local.top, textObj.x + local.right, textObj.y + local.bottom)
        }

        /**
         * Computes world bounds for a PinAnnotation, measuring with [paintToUse]
         * or falling back to boundsMeasurePaint.
         */
        fun computePinWorldBounds(pin: PinAnnotation, paintToUse: Paint? = null): RectF {
            val pScale = if (pin.scale > 0.1f) pin.scale else 1f
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 10f
            val contentWidth = if (pin.type.isNotBlank()) tp.measureText(pin.type) else 0f
            val halfWidth = (Math.max(18f, if (pin.type.isNotBlank()) contentWidth / 2f + 9f else 18f)) * pScale
            val top = (if (pin.type.isNotBlank()) -34f else -18f) * pScale
            val bot = 17f * pScale
            return RectF(pin.x - halfWidth, pin.y + top, pin.x + halfWidth, pin.y + bot)
        }

        /**
         * Computes world bounds for a PhotoAnnotation, measuring with [paintToUse]
         * or falling back to boundsMeasurePaint.
         */
        fun computePhotoWorldBounds(photo: PhotoAnnotation, paintToUse: Paint? = null): RectF {
            val phScale = if (photo.scale > 0.1f) photo.scale else 1f
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 10f
            val contentWidth = if (photo.caption.isNotBlank()) tp.measureText(photo.caption) else 0f
            val halfWidth = (Math.max(22f, if (photo.caption.isNotBlank()) contentWidth / 2f + 9f else 22f)) * phScale
            val top = (if (photo.caption.isNotBlank()) -38f else -22f) * phScale
            val bot = 22f * phScale
            return RectF(photo.x - halfWidth, photo.y + top, photo.x + halfWidth, photo.y + bot)
        }
    }
}
