/*
 * Wraps Drive permission calls for one folder: listing its user collaborators, adding one by email
 * and deleting one by permission id. Each call runs on the IO dispatcher and returns a Result
 * instead of throwing. The permission ids that listFolderCollaborators returns are the ids
 * removeFolderCollaborator takes. A companion helper maps Drive string ids to positive Int ids,
 * and a small data class carries optional annotation fields.
 */
package com.norvaza.app.data

import com.norvaza.app.model.DriveCollaborator
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 8 of 9 of the GoogleDriveSyncClient class. This part covers listing,
// sharing and removing folder collaborators, building a web link for a folder, and the
// annotation payload and stable id helpers. It uses these members declared in other parts:
//   private suspend fun driveGetJson(pathAndQuery: String): JsonObject
//   suspend fun driveDelete(path: String)
class GoogleDriveSyncClient {

    data class DriveAnnotationPayload(
        val annotationsData: String? = null,
        val scaleRatio: Double? = null,
        val updatedByName: String? = null,
        val updatedAt: String? = null,
    )

    companion object {
        /**
         * Stable positive integer id from a Drive file id.
         */
        fun stablePositiveId(driveId: String): Int {
            // Masking with Int.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643;
            // the same id always gives the same value, but different ids can collide.
            val h = driveId.hashCode() and Int.MAX_VALUE
            // Zero is mapped to 1, so the result is always at least 1.
            return if (h == 0) 1 else h
        }
    }

    /** List collaborators by permissions (user type). */
    suspend fun listFolderCollaborators(folderId: String): Result<List<DriveCollaborator>> = withContext(Dispatchers.IO) {
        try {
            // The fields mask limits each permission to the five properties read below.
            val json = driveGetJson("/files/$folderId/permissions?fields=permissions(id,displayName,emailAddress,role,type)")
            val arr = json.getAsJsonArray("permissions")
            val list = mutableListOf<DriveCollaborator>()
            // A response with no permissions array gives an empty list, not a failure.
            arr?.forEach { el ->
                val p = el.asJsonObject
                // Permissions of any other type are skipped.
                if (p.get("type")?.asString != "user") return@forEach
                // A missing name falls back to the email, then to "Collaborator"; a missing role
                // counts as reader.
                list += DriveCollaborator(
                    permissionId = p.get("id")?.asString ?: "",
                    displayName = p.get("displayName")?.asString
                        ?: p.get("emailAddress")?.asString ?: "Collaborator",
                    email = p.get("emailAddress")?.asString ?: "",
                    role = p.get("role")?.asString ?: "reader",
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            // Any exception, including a JSON shape error, becomes a failed Result.
            Result.failure(e)
        }
    }

    /** Share a Drive folder with another Google account by email. */
    suspend fun shareFolderWithEmail(folderId: String, email: String, role: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JsonObject().apply {
                addProperty("type", "user")
                addProperty("role", role)
                // Surrounding spaces are trimmed from the email before it is sent.
                addProperty("emailAddress", email.trim())
            }
            driveRequestWithRetry("/files/$folderId/permissions?supportsAllDrives=true", "POST", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun removeFolderCollaborator(folderId: String, permissionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            driveDelete("/files/$folderId/permissions/$permissionId")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the link from the id alone, with no network call.
     */
    fun getDriveFolderWebLink(folderId: String): String = "https://drive.google.com/drive/folders/$folderId"
}
