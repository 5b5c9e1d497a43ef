/*
 * One run of PDF text at its position on the page (baseline origin, width, height, font height and
 * direction), with the style a replacement starts from and the detected cell around it.
 */
package com.norvaza.app.model

import kotlin.math.roundToInt

data class PdfTextItem(
    var str: String,
    val x: Float,
    val y: Float,
    var width: Float,
    val height: Float,
    val fontHeight: Float,
    val fontWeight: String = "normal",
    val angleDeg: Int = 0,
    val angleRad: Float = Math.toRadians(angleDeg.toDouble()).toFloat(),
    val fontSize: Int = fontHeight.roundToInt(),
    val layout: String = "0",
    val origRotation: Int = angleDeg,
    val isExistingAnnotationIndex: Int? = null,
    var cellProps: CellProperties? = null
)

/** Colours and box of the table cell around a PDF text run, in the run's local coordinates. */
data class CellProperties(
    val bgColor: String,
    val textColor: String,
    val showBorder: Boolean,
    val borderColor: String,
    val borderWidth: Float,
    val offsetX: Float,
    val offsetW: Float,
    val offsetY: Float,
    val offsetH: Float
)
