/*
 * Uploads a drawing into a Drive folder and, when annotations or a scale ratio are given, a
 * companion annotations file tied to it through a shared random key, wrapping any exception in a
 * failed Result.
 */
package com.norvaza.app.data

import java.io.File
import java.util.UUID

/**
 * Uploads the drawing file into [folderId] and, when annotations or a scale ratio are given,
 * an annotations JSON file linked to it. Returns the drawing file id and the annotations file id, if any.
 */
internal suspend fun GoogleDriveSyncClient.uploadBlueprintToFolderCore(
    file: File,
    title: String,
    folderId: String,
    annotationsJson: String?,
    scaleRatio: Double?,
    authorName: String?
): Result<Pair<String, String?>> = try {
    // The same key is stored on the drawing and passed as linkedBlueprintKey, so the two files can
    // be matched later.
    val key = UUID.randomUUID().toString().take(12)
    // Lowercasing lets "JPG" still map to image/jpeg below; no extension defaults to pdf.
    val ext = file.extension.ifBlank { "pdf" }.lowercase()
    // For example, "Floor #2/A" becomes "Floor _2_A", and a title left blank after trimming
    // becomes "Drawing".
    val baseName = title.replace(Regex("[^A-Za-z0-9 _\\-]"), "_").trim().ifBlank { "Drawing" }
    val fileName = "$baseName.$ext"
    val mimeType = when (ext) {
        "jpg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    val drawingMetadata = mapOf(
        "name" to fileName,
        "parents" to listOf(folderId),
        "appProperties" to mapOf(
            "nexdraw_kind" to "blueprint",
            "nexdraw_key" to key,
            "nexdraw_title" to title.take(100)
        )
    )
    val drawingId = uploadMultipartFile(drawingMetadata, file, mimeType)

    // A scale ratio alone, with blank annotations, still creates the annotations file.
    val annotationsFileId = if (annotationsJson.isNullOrBlank() && scaleRatio == null) {
        null
    } else {
        val payload = GoogleDriveSyncClient.DriveAnnotationPayload(
            annotationsData = annotationsJson,
            scaleRatio = scaleRatio,
            updatedByName = authorName
        )
        createAnnotationsJsonFile(
            folderId = folderId,
            baseStem = fileName.substringBeforeLast('.'),
            key = key,
            payloadJson = gson.toJson(payload)
        )
    }
    Result.success(drawingId to annotationsFileId)
} catch (e: Exception) {
    Result.failure(e)
}
