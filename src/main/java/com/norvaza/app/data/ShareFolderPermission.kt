/*
 * Shares a Drive folder with one user by posting a permission that notifies them by email, and
 * returns any thrown exception as a failure Result.
 */
package com.norvaza.app.data

import kotlin.Result

internal suspend fun GoogleDriveSyncClient.shareFolderPermission(folderId: String, email: String, role: String): Result<Unit> {
    return try {
        // Only editor or writer, in any case, map to writer; anything else, such as viewer,
        // becomes reader.
        val driveRole = if (role.equals("editor", ignoreCase = true) || role.equals("writer", ignoreCase = true)) {
            "writer"
        } else "reader"
        val payload = mapOf(
            "type" to "user",
            "role" to driveRole,
            "emailAddress" to email.trim()
        )
        drivePostJson(
            "${GoogleDriveSyncClient.DRIVE_API}/files/$folderId/permissions?sendNotificationEmail=true",
            gson.toJson(payload)
        )
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
