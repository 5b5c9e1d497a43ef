/*
 * Renders a white 2400×1700 sheet with a two-weight grid inside a framed border. It writes the
 * sheet as a PNG to the local blueprints directory and registers it as a local-only drawing for
 * the target project and the current user. The bitmap exists only in memory until it is compressed
 * to disk and then freed, so the returned record refers only to the file.
 */
package com.norvaza.app.ui

import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState

import java.io.FileOutputStream

/** Generate a beautiful white blank sheet record with a blueprint grid! */
suspend fun DrawingsViewModel.createBlankGridRecord(
    targetProject: Project,
    cleanName: String
): DrawingRecord {
    // Fixed pixel size; with the 70px margin the grid area spans x 70–2330 and y 70–1630.
    val width = 2400
    val height = 1700
    val bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)

    // Draw grid lines
    val paintMinor = android.graphics.Paint().apply {
        color = android.graphics.Color.argb(255, 226, 232, 240) // Slate-200
        strokeWidth = 1.5f
    }
    // Every fourth line uses this heavier paint, so with 50px spacing the major lines fall every
    // 200px, at 70, 270, 470 and so on.
    val paintMajor = android.graphics.Paint().apply {
        color = android.graphics.Color.argb(255, 186, 210, 235)
        strokeWidth = 2.5f
    }
    val paintBorder = android.graphics.Paint().apply {
        color = android.graphics.Color.argb(255, 30, 58, 138) // Blue HUD Frame
        strokeWidth = 5f
        style = android.graphics.Paint.Style.STROKE
    }

    val spacing = 50f
    val margin = 70f

    // Draw vertical lines
    var count = 0
    var xPos = margin
    // Steps 50px while x ≤ 2330, giving 46 lines with the last at 2320, so the grid stops 10px
    // short of the right border.
    while (xPos <= width - margin) {
        canvas.drawLine(xPos, margin, xPos, height - margin, if (count % 4 == 0) paintMajor else paintMinor)
        xPos += spacing
        count++
    }

    // Draw horizontal lines
    var yCount = 0
    var yPos = margin
    // Vertically this gives 32 lines, from y=70 to y=1620.
    while (yPos <= height - margin) {
        canvas.drawLine(margin, yPos, width - margin, yPos, if (yCount % 4 == 0) paintMajor else paintMinor)
        yPos += spacing
        yCount++
    }

    // Draw outer border frame
    canvas.drawRect(margin, margin, width - margin, height - margin, paintBorder)

    // Save locally
    val fileName = "sheet_${System.currentTimeMillis()}"
    val destFile = java.io.File(localStore.blueprintsDir, "$fileName.png")
    FileOutputStream(destFile).use { out ->
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
    }
    // The pixels are already on disk, so the memory is released here; the bitmap must not be used
    // after this line.
    bmp.recycle()

    val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())
    // The id is negative, between -999,999 and 0, taken from the last six digits of the clock.
    val newRecord = DrawingRecord(
        id = -(System.currentTimeMillis() % 1_000_000).toInt(),
        localId = fileName,
        projectId = targetProject.id,
        projectName = targetProject.name,
        name = cleanName,
        originalPath = destFile.name,
        updatedBy = currentUser.id,
        updatedByName = currentUser.name,
        updatedAt = ts,
        localFilePath = destFile.absolutePath,
        syncState = StorageSyncState.LOCAL_ONLY,
    )
    localStore.upsertLocalDrawing(newRecord)
    return newRecord
}
