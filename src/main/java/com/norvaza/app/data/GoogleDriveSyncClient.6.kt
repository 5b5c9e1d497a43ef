/*
 * Works with the Google Drive v3 REST API through OkHttp on the IO dispatcher. It downloads a
 * file's content to disk, uploads a photo into a project's photos subfolder, and deletes a drawing
 * together with its annotation file. Each suspend method returns a Result, so errors come back as
 * failures rather than exceptions.
 */
package com.norvaza.app.data

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class GoogleDriveSyncClient {

    companion object {
        // Derives a positive, non-zero int id from a Drive file id.
        fun stablePositiveId(driveId: String): Int {
            // Masking with 0x7fffffff clears the sign bit, so a negative hash like -5 becomes
            // 2147483643.
            val h = driveId.hashCode() and 0x7fffffff
            // Only a zero hash maps to 1, so every result is at least 1.
            return if (h == 0) 1 else h
        }
    }

    suspend fun downloadDriveFile(fileId: String, destFile: File): Result<File> = withContext(Dispatchers.IO) {
        try {
            val token = requireAccessToken()
            val req = Request.Builder()
                .url("https://www.googleapis.com/drive/v3/files/$fileId?alt=media")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            // use closes the response on both the error path and the success path.
            executeWithRetry(req).use { resp ->
                if (!resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    throw IllegalStateException("Drive download failed (${resp.code}): ${extractDriveError(body)}")
                }
                val stream = resp.body?.byteStream() ?: throw IllegalStateException("Empty download stream")
                // Missing parent directories are created first, and an existing file at destFile
                // is overwritten.
                destFile.parentFile?.mkdirs()
                FileOutputStream(destFile).use { fos ->
                    stream.copyTo(fos)
                }
            }
            Result.success(destFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadPhotoToProjectFolder(projectFolderId: String, photoFile: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            val photosFolderId = ensureProjectPhotosSubfolder(projectFolderId)
            // A blank extension falls back to jpg. For example, IMG.PNG gives png and image/png,
            // and any other extension is sent as image/jpeg.
            val ext = photoFile.extension.ifBlank { "jpg" }.lowercase(Locale.ROOT)
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            val meta = mapOf(
                "name" to "photo_${System.currentTimeMillis()}.$ext",
                "parents" to listOf(photosFolderId),
                "appProperties" to mapOf("nexdraw_kind" to "photo")
            )
            val fileId = uploadMultipartFile(meta, photoFile, mime)
            Result.success("gdrive://$fileId")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteDriveDrawing(driveFileId: String, driveAnnFileId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val errors = mutableListOf<String>()

            // Empty ids are skipped, and the annotation file is deleted before the drawing.
            if (driveAnnFileId.isNotEmpty()) {
                deleteDriveFile(driveAnnFileId).getOrElse {
                    errors.add("annotation: ${it.message}")
                }
            }

            if (driveFileId.isNotEmpty()) {
                deleteDriveFile(driveFileId).getOrElse {
                    errors.add("drawing: ${it.message}")
                }
            }

            // Collecting errors lets both deletions be tried before one combined failure is
            // raised.
            if (errors.isNotEmpty()) throw IllegalStateException(errors.joinToString("; "))
        }
    }

}
