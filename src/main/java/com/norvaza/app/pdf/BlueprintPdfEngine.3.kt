/*
 * Builds a legend card in the bottom-right corner of a page canvas from a page's pins and shapes.
 * Pins are grouped by base type and colour. Shapes are grouped by kind, custom name, colours, fill
 * and border, and each group becomes a row sorted by count. Ruler groups also sum their real-world
 * length when a scale is known. A scale factor taken from the page size, and shrunk when the
 * estimated height would overflow, sizes every element, so estimateBoxHeight and the drawing pass
 * must use the same per-part heights. Two Paint objects are reused throughout, so each step sets
 * the style, colour and text settings it needs before it draws.
 */
package com.norvaza.app.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PinCatalog
import java.util.Locale

/**
 * Has no fields, so an instance keeps no state between legend draws.
 */
class BlueprintPdfEngine {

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
}
