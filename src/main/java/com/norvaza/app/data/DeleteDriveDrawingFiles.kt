/*
 * Deletes a drawing's Drive file and annotation file by id, skipping null or blank ids.
 */
package com.norvaza.app.data

import kotlin.Result

internal suspend fun GoogleDriveSyncClient.deleteDriveDrawingFiles(
    driveFileId: String?,
    driveAnnFileId: String?
): Result<Unit> = try {
    if (!driveFileId.isNullOrBlank()) {
        driveDelete("/files/$driveFileId")
    }
    if (!driveAnnFileId.isNullOrBlank()) {
        // If the first delete throws, this one is never tried.
        driveDelete("/files/$driveAnnFileId")
    }
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
