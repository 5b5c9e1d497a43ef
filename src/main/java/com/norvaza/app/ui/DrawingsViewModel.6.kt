/*
 * Coordinates opening, downloading, uploading, renaming and moving drawings between on-device
 * files, Google Drive folders and shared team bridge projects. Each path checks the drawing's
 * local file and cloud identifiers, then either updates the UI state at once or starts a
 * viewModelScope coroutine. That coroutine brackets the network work with the loading flag and
 * reports the outcome through the status banner. Successful downloads and uploads write the new
 * record to LocalBlueprintStore before replacing it in state, so the stored copy and the shown
 * copy match.
 */
package com.norvaza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import java.io.File
import kotlinx.coroutines.launch

class DrawingsViewModel(
    application: Application,
    val localStore: LocalBlueprintStore,
    val driveClient: GoogleDriveSyncClient,
    val teamBridge: TeamBridgeClient
) : AndroidViewModel(application) {

    fun openDrawingInEditor(drawing: DrawingRecord) {
        val file = drawing.localFilePath?.let { File(it) }
        if (file != null && file.exists()) {
            // A null annotationsData makes the safe call yield null, and null == true is false, so
            // such drawings open directly.
            if (drawing.isCloudBacked && driveClient.isConnectedFlag && drawing.annotationsData?.contains("gdrive://") == true) {
                viewModelScope.launch {
                    setLoading(true)
                    setLoadingMessage("Loading synced Drive photos...")
                    val hydrated = hydrateDrivePhotosLocally(drawing)
                    setLoading(false)
                    setActiveEditingDrawing(hydrated)
                }
                // Without this return, the editor would also open at once with the unhydrated
                // drawing.
                return
            }
            setActiveEditingDrawing(drawing)
        } else if (drawing.id > 0 && !drawing.driveFileId.isNullOrBlank() && driveClient.isConnectedFlag) {
            downloadCloudDrawingToDevice(drawing, openAfterDownload = true)
        } else {
            setStatusBannerMessage("Local file for \"${drawing.name}\" not found on device.")
        }
    }

    fun downloadCloudDrawingToDevice(drawing: DrawingRecord, openAfterDownload: Boolean = false) {
        // Without a Drive file id, nothing happens and no banner is shown.
        val driveFileId = drawing.driveFileId ?: return
        val bridgeProjectId = drawing.bridgeProjectId
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage(
                if (bridgeProjectId != null) "Downloading shared team drawing \"${drawing.name}\"..."
                else "Downloading \"${drawing.name}\" from Google Drive..."
            )
            // The extension falls back to "pdf" when the original path has no dot, and is
            // lowercased, so "Plan.PDF" gives "pdf".
            val extension = drawing.originalPath.substringAfterLast('.', "pdf").lowercase()
            // For bridge project 7 and file id "abc", this names the file bridge_7_abc.pdf.
            // Without a bridge project it becomes gdrive_abc.pdf.
            val outFile = File(
                localStore.getBlueprintsDir(),
                (if (bridgeProjectId != null) "bridge_${bridgeProjectId}_" else "gdrive_") + "$driveFileId.$extension"
            )
            val downloadResult = if (bridgeProjectId != null) {
                teamBridge.downloadBridgeFile(bridgeProjectId, driveFileId, outFile)
            } else {
                driveClient.downloadDriveFile(driveFileId, outFile)
            }
            // The localId reuses the file-name prefix, so the same cloud file always maps to the
            // same local key. The downloaded annotations are also recorded as the last synced
            // ones.
            downloadResult.onSuccess { savedFile: File ->
                val updated = drawing.copy(
                    localId = (if (bridgeProjectId != null) "bridge_${bridgeProjectId}_" else "gdrive_") + driveFileId,
                    localFilePath = savedFile.absolutePath,
                    syncState = StorageSyncState.SYNCED_CLOUD,
                    lastSyncedAnnotationsData = drawing.annotationsData
                )
                // Hydrate any offline gdrive:// photo placeholders embedded inside annotationsData JSON
                val finalUpdated = hydrateDrivePhotosLocally(updated)
                // The record is persisted before the in-memory list is updated.
                localStore.upsertLocalDrawing(finalUpdated)
                replaceDrawingInState(finalUpdated)
                setLoading(false)
                setStatusBannerMessage("Saved \"${finalUpdated.name}\" on device for offline editing")
                if (openAfterDownload) {
                    setActiveEditingDrawing(finalUpdated)
                }
            }.onFailure { err ->
                setLoading(false)
                setStatusBannerMessage("Download failed: ${err.message}")
            }
        }
    }

    /**
     * Both preconditions are checked before any coroutine starts. A Drive folder id is required
     * only when the target has no bridge project.
     */
    fun uploadLocalDrawingToCloudProject(drawing: DrawingRecord, targetCloudProject: Project) {
        val file = drawing.localFilePath?.let { File(it) }
        val targetFolderId = targetCloudProject.cloudProjectId
        if (file == null || !file.exists()) {
            setStatusBannerMessage("Local file missing on device.")
            return
        }
        if (targetCloudProject.bridgeProjectId == null && targetFolderId.isNullOrBlank()) {
            setStatusBannerMessage("Target Google Drive folder ID missing.")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Uploading \"${drawing.name}\" to ${targetCloudProject.name}...")
            // Upload any offline gdrive:// photos inside annotationsData JSON before moving
            val pagesMap = AnnotationsEnvelope.parse(drawing.annotationsData)
            // pagesMap is passed here and then serialized, so whatever this step leaves in it
            // becomes the uploaded annotations.
            uploadPendingOfflinePhotos(targetFolderId, pagesMap, targetCloudProject.bridgeProjectId)
            // A drawing with no annotations uploads null rather than a serialized empty map.
            val updatedAnnotationsJson = if (drawing.annotationsData != null) AnnotationsEnvelope.serialize(pagesMap) else null

            val bridgeProjectId = targetCloudProject.bridgeProjectId
            val uploadRes = if (bridgeProjectId != null) {
                teamBridge.uploadBridgeBlueprint(
                    bridgeProjectId = bridgeProjectId,
                    name = drawing.name,
                    fileToUpload = file,
                    annotationsJson = updatedAnnotationsJson,
                    scaleRatio = drawing.scaleRatio
                )
            } else {
                driveClient.uploadBlueprintToFolder(
                    projectFolderId = targetFolderId!!,
                    name = drawing.name,
                    fileToUpload = file,
                    annotationsJson = updatedAnnotationsJson,
                    scaleRatio = drawing.scaleRatio,
                    uploaderName = currentUser.name
                )
            }

            // The loading flag is cleared before the result is inspected, so both outcomes end
            // with it off.
            setLoading(false)
            // On success the result destructures into the uploaded blueprint id and the
            // annotations file id.
            uploadRes.onSuccess { (uploadedId, annotId) ->
                val targetIntId = if (bridgeProjectId != null) {
                    // Bridge uploads hash a key prefixed with the project, while Drive uploads
                    // hash the raw file id.
                    GoogleDriveSyncClient.stablePositiveId("bridge_${bridgeProjectId}_$uploadedId")
                } else {
                    GoogleDriveSyncClient.stablePositiveId(uploadedId)
                }
                val cloudReadyDrawing = drawing.copy(
                    id = targetIntId,
                    projectId = targetCloudProject.id,
                    projectName = targetCloudProject.name,
                    syncState = StorageSyncState.SYNCED_CLOUD,
                    annotationsData = updatedAnnotationsJson,
                    lastSyncedAnnotationsData = updatedAnnotationsJson,
                    driveFileId = uploadedId,
                    driveAnnotationsFileId = annotId,
                    cloudProjectFolderId = targetFolderId,
                    bridgeProjectId = bridgeProjectId
                )
                localStore.upsertLocalDrawing(cloudReadyDrawing)
                replaceDrawingInState(cloudReadyDrawing)
                setStatusBannerMessage("Uploaded \"${drawing.name}\" to ${targetCloudProject.name}!")
                // Runs only after the local store and state hold the cloud-ready record.
                refreshCloudWorkspace(true)
            }.onFailure { uploadErr: Throwable ->
                setStatusBannerMessage("Upload failed: ${uploadErr.message}")
            }
        }
    }

    fun closeDrawingEditor() {
        setActiveEditingDrawing(null)
    }

    fun renameDrawing(drawing: DrawingRecord, newName: String) {
        // A null from the store ends the call silently, with no state change or banner.
        val updated = localStore.renameDrawing(drawing.localId, newName) ?: return
        replaceDrawingInState(updated)
        // If the renamed drawing is open, the editor receives the updated record too, so its name
        // doesn't go stale.
        if (activeEditingDrawing?.localId == updated.localId) {
            setActiveEditingDrawing(updated)
        }
        setStatusBannerMessage("Renamed drawing to \"${updated.name}\"")
    }

    fun moveDrawingToProject(drawing: DrawingRecord, targetProject: Project) {
        // Only a local drawing moving into a cloud project is uploaded. All other combinations,
        // including cloud-backed drawings, are moved through the local store.
        if (targetProject.isCloudProject && !drawing.isCloudBacked) {
            uploadLocalDrawingToCloudProject(drawing, targetProject)
            return
        }
        val updated = localStore.moveDrawingToProject(drawing.localId, targetProject) ?: return
        replaceDrawingInState(updated)
        if (activeEditingDrawing?.localId == updated.localId) {
            setActiveEditingDrawing(updated)
        }
        setStatusBannerMessage("Moved \"${updated.name}\" to ${targetProject.name}")
    }

}
