/*
 * Builds a multi-page letter-size PDF from a list of content URIs. Each source is rendered page by
 * page into a bitmap, or replaced by a drawn placeholder floor plan. A square region around a
 * focus point is cropped from that bitmap and scaled into a framed panel with a red reticle, and a
 * header card, layer chip and footer with a scale ratio are drawn around it. The private helpers
 * lay out a legend box: they produce labels, estimate height, shorten text, and draw section
 * bands, count pills and triangle paths. They share caller-owned Paint objects, which they mutate,
 * and a Ref cursor, which they advance.
 */
package com.norvaza.app.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.graphics.toColorInt
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlueprintPdfEngine {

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
    private fun ellipsize(text: String, maxWidth: Float, paintObj: Paint): String {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (paintObj.measureText(text) <= maxWidth) {
            return text
        }
        // Shortens the prefix one character at a time, measuring the prefix plus the ellipsis on
        // each pass, so the cost grows with text length times measureText.
        var cut = text.length
        // The loop stops at one character, so the result can still be wider than maxWidth when
        // even one character plus the ellipsis does not fit.
        while (cut > 1) {
            if (paintObj.measureText(text.substring(0, cut) + "\u2026") <= maxWidth) {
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
        // Keeps a reference to the engine for the calls made inside the coroutine and forEach
        // lambdas.
        val engine = this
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

                    var center = engine.findDeepestMachineryCoordinates(uri)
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
                            bitmap = engine.createArchitecturalBlueprintFallback(sourceW, sourceH)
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
                            canvas.drawText("PAGE $pageNumber OF ${if (isRealPdf) totalPages else 1}", headerRect.right - (0.16f * dpi), headerRect.top + (0.5f * dpi), subTextPaint)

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
}
