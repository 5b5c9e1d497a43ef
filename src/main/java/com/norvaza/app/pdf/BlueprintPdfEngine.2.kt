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
package com.norvaza.app.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PinCatalog
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Native engine that draws page annotations onto an Android Canvas.
 */
class BlueprintPdfEngine {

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
                annotations = annotations,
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
}
