package com.norvaza.app.pdf

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.TextAnnotation
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

class BlueprintPdfEngine {
    companion object {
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
            val fontSize = max(6f, textObj.fontSize)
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
        fun computePhotoWorldBounds(pObj: PhotoAnnotation, paintToUse: Paint? = null): RectF {
            val phScale = if (pObj.scale > 0.1f) pObj.scale else 1f
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 10f
            val contentWidth = if (pObj.caption.isNotBlank()) tp.measureText(pObj.caption) else 0f
            val halfWidth = (Math.max(22f, if (pObj.caption.isNotBlank()) contentWidth / 2f + 9f else 22f)) * phScale
            val top = (if (pObj.caption.isNotBlank()) -38f else -22f) * phScale
            val bot = 22f * phScale
            return RectF(pObj.x - halfWidth, pObj.y + top, pObj.x + halfWidth, pObj.y + bot)
        }
    }
}
