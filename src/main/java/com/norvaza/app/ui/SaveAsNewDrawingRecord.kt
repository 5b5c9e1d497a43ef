/*
 * Writes a caller-supplied rendered bitmap to a new PNG in the blueprints directory. It stores the
 * image as a separate local-only drawing that carries the serialized annotations of every page and
 * the given scale. Only the project id and name are read from sourceDrawing, and nothing is
 * written back to it.
 */
package com.norvaza.app.ui

import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState

import java.io.FileOutputStream

/**
 * Creates a brand-new drawing record from the currently baked bitmap and annotations,
 * leaving the original drawing completely untouched.
 */
suspend fun DrawingsViewModel.saveAsNewDrawingRecord(
    allPagesMap: Map<Int, PageAnnotations>,
    sourceDrawing: DrawingRecord,
    newName: String,
    scaleRatio: Double?,
    bakedBitmap: android.graphics.Bitmap
): DrawingRecord {
    // Copy bitmap to a fresh local PNG file
    val fileName = "copy_${System.currentTimeMillis()}"
    val destFile = java.io.File(localStore.blueprintsDir, "$fileName.png")
    // The bitmap is compressed but not recycled, so the caller still owns it.
    FileOutputStream(destFile).use { out ->
        bakedBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
    }

    // Serialize all annotations into the new record
    val annotationEnvelopePayload = AnnotationsEnvelope.serialize(allPagesMap)

    // Minute-precision timestamp in the device time zone; the id is negative, from the last six
    // clock digits.
    val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())
    val newRecord = DrawingRecord(
        id = -(System.currentTimeMillis() % 1_000_000).toInt(),
        localId = fileName,
        projectId = sourceDrawing.projectId,
        projectName = sourceDrawing.projectName,
        name = newName,
        originalPath = destFile.name,
        scaleRatio = scaleRatio,
        annotationsData = annotationEnvelopePayload,
        updatedBy = currentUser.id,
        updatedByName = currentUser.name,
        updatedAt = ts,
        localFilePath = destFile.absolutePath,
        syncState = StorageSyncState.LOCAL_ONLY,
    )
    localStore.upsertLocalDrawing(newRecord)
    return newRecord
}
