/*
 * Saves an annotations payload to Google Drive, either by overwriting an existing file or by
 * creating a new one, and reads a payload back by file id. Both suspend functions run on the IO
 * dispatcher, attach a bearer token from requireAccessToken, send through executeWithRetry, and
 * turn any thrown exception into a failed Result. The companion maps Drive ids to positive ints.
 */
package com.norvaza.app.data

import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Annotation save and fetch operations that talk to Google Drive on a background dispatcher.
class GoogleDriveSyncClient(
    private val gson: Gson
) {
    /**
     * Yields the file id: the passed existing id after an overwrite, otherwise the id returned by
     * createAnnotationsJsonFile.
     */
    suspend fun saveAnnotationPayload(
        folderId: String,
        drawingName: String,
        existingAnnFileId: String?,
        annotationsJson: String,
        scaleRatio: Double?,
        authorName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val payloadJson = gson.toJson(DriveAnnotationPayload(annotationsJson, scaleRatio, authorName))
            // A null or blank id means no file exists yet, so the else branch creates one.
            if (!existingAnnFileId.isNullOrBlank()) {
                // Overwrite the content of the existing annotations file in place.
                val token = requireAccessToken()
                val req = Request.Builder()
                    .url("https://www.googleapis.com/upload/drive/v3/files/$existingAnnFileId?uploadType=media")
                    .header("Authorization", "Bearer $token")
                    .patch(payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                executeWithRetry(req).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // error throws IllegalStateException, which the catch below turns into a
                    // failed Result.
                    if (!resp.isSuccessful) error("Drive save failed (${resp.code}): ${extractDriveError(body)}")
                }
                Result.success(existingAnnFileId)
            } else {
                // Any character other than letters, digits, space, underscore or hyphen becomes
                // "_", so "Site A/B.pdf" becomes "Site A_B_pdf". A name that is blank after
                // trimming becomes "Drawing".
                val sanitized = drawingName.replace(Regex("[^A-Za-z0-9 _\\-]"), "_").trim().ifBlank { "Drawing" }
                // The first 12 characters of a UUID string are 8 hex digits, a hyphen and 3 more
                // hex digits.
                val key = UUID.randomUUID().toString().take(12)
                val newId = createAnnotationsJsonFile(folderId, sanitized, key, payloadJson)
                Result.success(newId)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchAnnotationPayloadByFileId(annFileId: String): Result<DriveAnnotationPayload> =
        withContext(Dispatchers.IO) {
            try {
                val token = requireAccessToken()
                val req = Request.Builder()
                    .url("https://www.googleapis.com/drive/v3/files/$annFileId?alt=media")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
                executeWithRetry(req).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error("Drive read failed (${resp.code})")
                    val payload = gson.fromJson(body, DriveAnnotationPayload::class.java)
                    // Gson returns null for an empty body, so an empty file yields a default
                    // payload.
                    Result.success(payload ?: DriveAnnotationPayload())
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    companion object {
        /** Stable positive int id derived from a Drive fileId. */
        fun stablePositiveId(driveId: String): Int {
            // Clearing the sign bit keeps the value non-negative, so a hashCode of -5 becomes
            // 2147483643.
            val h = driveId.hashCode() and 0x7FFFFFFF
            // Zero is mapped to 1 so the result is always at least 1.
            return if (h == 0) 1 else h
        }
    }
}
