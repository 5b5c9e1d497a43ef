/*
 * Uploads a blueprint file into a Drive folder and can add a sibling JSON annotations file linked
 * to it. uploadBlueprintToFolder builds the Drive metadata and calls uploadMultipartFile, which
 * sends a multipart/related body built in a temporary cache file. createAnnotationsJsonFile writes
 * its payload to another temp file and sends it the same way, tagged with the blueprint's new
 * Drive id. Network work runs on the IO dispatcher, and every temp file is removed in a finally
 * block.
 */
package com.norvaza.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class GoogleDriveSyncClient(private val context: Context) {
    val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    companion object {
        /** Maps a Drive file id to a stable, strictly positive int. */
        fun stablePositiveId(driveId: String): Int {
            // Masking clears the sign bit, so a hash of -1 becomes 0x7fffffff. A hash whose low 31
            // bits are all zero masks to 0, and that case is mapped to 1.
            val h = driveId.hashCode() and 0x7fffffff
            return if (h == 0) 1 else h
        }
    }

    suspend fun uploadBlueprintToFolder(
        folderId: String,
        title: String,
        file: File,
        annotationsJson: String? = null,
        scaleRatio: Double? = null,
        authorName: String = "Me"
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        // Any exception becomes a failed Result. If the annotations upload fails, the blueprint
        // has already been uploaded.
        runCatching {
            val appProperties = mutableMapOf("nexdraw_kind" to "blueprint", "nexdraw_author" to authorName)
            // The scale is stored as a string because Drive appProperties values are strings.
            if (scaleRatio != null) appProperties["nexdraw_scale"] = scaleRatio.toString()
            val meta: Map<String, Any> = mapOf(
                "name" to title,
                "parents" to listOf(folderId),
                "appProperties" to appProperties
            )
            val driveId = uploadMultipartFile(meta, file, "application/octet-stream")
            if (annotationsJson != null) {
                // The annotations file is named from the local file's stem rather than the title.
                // It points back to the blueprint through the Drive id.
                createAnnotationsJsonFile(folderId, file.nameWithoutExtension, driveId, annotationsJson)
            }
            driveId to title
        }
    }

    private suspend fun uploadMultipartFile(
        metadata: Map<String, Any>,
        file: File,
        mimeType: String
    ): String = withContext(Dispatchers.IO) {
        val token = requireAccessToken()
        // A random boundary makes it unlikely that the delimiter appears inside the metadata or
        // the file bytes.
        val boundary = "nexdraw_${UUID.randomUUID().toString().replace("-", "")}"
        val metadataJson = gson.toJson(metadata)
        val headerBuilder = StringBuilder()
        // The body has two parts: first the JSON metadata, then the raw file bytes, and finally
        // the closing delimiter ending in "--".
        headerBuilder.append("--$boundary\r\n")
        headerBuilder.append("Content-Type: application/json; charset=UTF-8\r\n\r\n")
        headerBuilder.append(metadataJson)
        headerBuilder.append("\r\n--$boundary\r\n")
        headerBuilder.append("Content-Type: $mimeType\r\n\r\n")
        val header = headerBuilder.toString().toByteArray(Charsets.UTF_8)
        val footer = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // The body is built on disk, so the request streams from the file instead of holding it in
        // memory.
        val temp = File(context.cacheDir, "gd_up_${System.currentTimeMillis()}.tmp")
        try {
            temp.outputStream().use { out ->
                out.write(header)
                file.inputStream().use { it.copyTo(out) }
                out.write(footer)
            }
            val req = Request.Builder()
                .url("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id")
                .header("Authorization", "Bearer $token")
                .post(temp.asRequestBody("multipart/related; boundary=$boundary".toMediaType()))
                .build()
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("Drive upload failed (${resp.code}): ${extractDriveError(body)}")
                // Because the URL asks for fields=id, the response carries only the new file's id.
                JsonParser.parseString(body).asJsonObject.get("id").asString
            }
        } finally {
            runCatching { temp.delete() }
        }
    }

    private suspend fun createAnnotationsJsonFile(
        folderId: String,
        baseStem: String,
        key: String,
        payloadJson: String
    ): String = withContext(Dispatchers.IO) {
        // The payload is written to a file so that it can go through the same File-based upload
        // path.
        val temp = File(context.cacheDir, "gd_ann_${System.currentTimeMillis()}.json")
        try {
            temp.writeText(payloadJson, Charsets.UTF_8)
            val meta: Map<String, Any> = mapOf(
                "name" to "$baseStem.nexdraw.json",
                "parents" to listOf(folderId),
                "appProperties" to mapOf("nexdraw_kind" to "annotations", "nexdraw_key" to key)
            )
            uploadMultipartFile(meta, temp, "application/json")
        } finally {
            runCatching { temp.delete() }
        }
    }

}
