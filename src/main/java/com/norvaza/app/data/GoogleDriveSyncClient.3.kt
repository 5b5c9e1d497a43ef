/*
 * Builds a snapshot of the user's projects and drawings from Google Drive. fetchWorkspace resolves
 * the user, lists the folders flagged as projects, and then lists each folder's non-folder files.
 * It splits those files into annotation files and blueprint files, pairs each blueprint with its
 * annotation file and loads that file's payload. Local int ids come from stablePositiveId, so the
 * same Drive id maps to the same local id on every fetch. Every failure along the way is returned
 * as a Result instead of being thrown.
 */
package com.norvaza.app.data

import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleDriveSyncClient {

    companion object {
        // Maps a Drive id to a positive, non-zero local int id.
        fun stablePositiveId(driveId: String): Int {
            // Masking with 0x7FFFFFFF clears the sign bit, so a hash of -1 becomes 2147483647.
            // Distinct Drive ids can still share a hash and so share a local id.
            val h = driveId.hashCode() and 0x7FFFFFFF
            // After masking, only a hash of 0 or Int.MIN_VALUE gives 0, and that is lifted to 1 to
            // keep the id non-zero.
            return if (h == 0) 1 else h
        }
    }

    // Loads the signed-in user's Drive project folders and the blueprint drawings inside them, on the IO dispatcher.
    suspend fun fetchWorkspace(): Result<DriveWorkspaceResult> = withContext(Dispatchers.IO) {
        try {
            // The access token and profile request are used only when no cached user is available.
            val user = getCachedUser() ?: run {
                val token = requireAccessToken()
                fetchGoogleUserProfile(token)
            }
            // This is awaited before any listing query runs, and anything it throws falls into the
            // catch below.
            ensureRootNexDrawFolder()

            val projects = ArrayList<Project>()
            val drawings = ArrayList<DrawingRecord>()

            // Load every project folder visible to the signed-in account; the query is not
            // restricted to folders nested under the NexDraw root folder.
            val folderQuery = "mimeType='application/vnd.google-apps.folder' and trashed=false and appProperties has { key='nexdraw_project' and value='true' }"
            // Because of the modifiedTime desc ordering, projects come out most recently modified
            // first.
            val projectResp = driveGetJson("/files?q=${urlEnc(folderQuery)}&fields=files(id,name,description,createdTime,shared,ownedByMe,capabilities(canEdit))&orderBy=modifiedTime desc&pageSize=100")
            projectResp.getAsJsonArray("files")?.forEach { pe ->
                val pf = pe.asJsonObject
                val projectDriveId = pf.get("id")?.asString ?: return@forEach
                val projectName = pf.get("name")?.asString ?: "Google Drive Project"
                val projectDescription = pf.get("description")?.asString ?: ""
                // Keeping 16 characters turns an RFC 3339 time such as YYYY-MM-DDThh:mm:ss.sssZ
                // into YYYY-MM-DD hh:mm.
                val projectCreated = pf.get("createdTime")?.asString?.take(16)?.replace('T', ' ') ?: ""
                val projectShared = pf.get("shared")?.asBoolean == true
                val ownedByMe = pf.get("ownedByMe")?.asBoolean == true
                // When the capabilities object is missing, edit rights fall back to ownership. In
                // the role below, ownership wins even if canEdit is false.
                val canEdit = pf.getAsJsonObject("capabilities")?.get("canEdit")?.asBoolean ?: ownedByMe
                val role = when {
                    ownedByMe -> "owner"
                    canEdit -> "editor"
                    else -> "viewer"
                }
                val projectLocalId = stablePositiveId(projectDriveId)
                projects += Project(
                    id = projectLocalId,
                    name = projectName,
                    detail = projectDescription,
                    updated = projectCreated,
                    cloudSynced = projectShared,
                    driveFolderId = projectDriveId,
                    sharedProjectId = if (projectShared) projectLocalId else null,
                    accessLabel = if (projectShared) "Google Drive Shared" else null,
                    myRole = role
                )

                // Single request per project folder: fetch annotations and blueprints together.
                val inProjectQuery = "'" + projectDriveId + "' in parents and trashed=false and mimeType!='application/vnd.google-apps.folder'"
                val filesResp = driveGetJson("/files?q=${urlEnc(inProjectQuery)}&fields=files(id,name,mimeType,modifiedTime,lastModifyingUser(displayName),appProperties)&orderBy=modifiedTime desc&pageSize=200")
                // Without a files array, the project stays in the list but contributes no
                // drawings.
                val files = filesResp.getAsJsonArray("files") ?: return@forEach

                // These maps are filled in listing order, newest first, so for a repeated key or
                // title the later, older file overwrites the earlier one.
                val annotationByKey = linkedMapOf<String, JsonObject>()
                val annotationByTitle = linkedMapOf<String, JsonObject>()
                val blueprintFiles = ArrayList<JsonObject>()
                files.forEach { fe ->
                    val f = fe.asJsonObject
                    val name = f.get("name")?.asString ?: return@forEach
                    val props = f.getAsJsonObject("appProperties")
                    val kind = props?.get("nexdraw_kind")?.asString
                    val logicalKey = props?.get("nexdraw_key")?.asString
                    // The annotation test runs first, so a file that matches both tests is treated
                    // only as an annotation file.
                    if (kind == "annotations" || name.endsWith(".nexdraw.json", ignoreCase = true)) {
                        if (!logicalKey.isNullOrBlank()) annotationByKey[logicalKey] = f
                        val title = name.removeSuffix(".nexdraw.json")
                        annotationByTitle[title] = f
                    } else if (kind == "blueprint" || name.lowercase().let { it.endsWith(".pdf") || it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") }) {
                        blueprintFiles += f
                    }
                }

                blueprintFiles.forEach { pdf ->
                    val pdfId = pdf.get("id")?.asString ?: return@forEach
                    val fileName = pdf.get("name")?.asString ?: "Drawing.pdf"
                    // For "Plan.v2.pdf" this gives "Plan.v2". A name with no dot is kept whole.
                    val title = fileName.substringBeforeLast('.')
                    val props = pdf.getAsJsonObject("appProperties")
                    val logicalKey = props?.get("nexdraw_key")?.asString
                    val displayTitle = props?.get("nexdraw_title")?.asString?.takeIf { it.isNotBlank() } ?: title
                    // A match on nexdraw_key is preferred. Otherwise the file-name title is tried,
                    // not displayTitle, so a custom nexdraw_title does not affect pairing.
                    val annotationFile = (logicalKey?.takeIf { it.isNotBlank() }?.let { annotationByKey[it] }) ?: annotationByTitle[title]
                    val annotationId = annotationFile?.get("id")?.asString
                    // The annotation file's time and editor come before the blueprint's, and the
                    // signed-in user's name is the last fallback.
                    val modifiedTime = annotationFile?.get("modifiedTime")?.asString ?: pdf.get("modifiedTime")?.asString
                    val modifiedBy = annotationFile?.getAsJsonObject("lastModifyingUser")?.get("displayName")?.asString
                        ?: pdf.getAsJsonObject("lastModifyingUser")?.get("displayName")?.asString
                        ?: user.name

                    var annotationsData: String? = null
                    var scale: Double? = null
                    if (!annotationId.isNullOrBlank()) {
                        // A failed payload fetch only leaves data and scale null. The drawing is
                        // still added and the workspace fetch carries on.
                        fetchAnnotationPayloadByFileId(annotationId).onSuccess {
                            annotationsData = it.annotationsData
                            scale = it.scaleRatio
                        }
                    }

                    // The blueprint's Drive id feeds both the local id and the gdrive_ uri.
                    // projectFolderName receives the folder's Drive id, and cachedScaleData
                    // repeats annotationsData.
                    drawings += DrawingRecord(
                        id = stablePositiveId(pdfId),
                        localUri = "gdrive_" + pdfId,
                        projectId = projectLocalId,
                        projectName = projectName,
                        pdfTitle = displayTitle,
                        fileName = fileName,
                        scaleRatio = scale,
                        annotationsData = annotationsData,
                        uploadedByUserId = user.id,
                        lastModifiedByName = modifiedBy,
                        lastModifiedAt = modifiedTime?.take(16)?.replace('T', ' '),
                        myRole = role,
                        uploadedAt = null,
                        storageSyncState = StorageSyncState.CLOUD_ONLY,
                        cachedScaleData = annotationsData,
                        driveDrawingFileId = pdfId,
                        driveAnnotationFileId = annotationId,
                        projectFolderName = projectDriveId
                    )
                }
            }

            Result.success(DriveWorkspaceResult(user = user, projects = projects, drawings = drawings))
        } catch (e: Exception) {
            // A failure at any point discards the partially built project and drawing lists.
            Result.failure(e)
        }
    }
}
