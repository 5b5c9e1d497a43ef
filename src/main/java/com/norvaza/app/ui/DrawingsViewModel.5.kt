package com.norvaza.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.NexDrawPackageManager
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import kotlinx.coroutines.launch
import java.io.File

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {
    private val localStore = LocalBlueprintStore(application)
    private val driveClient = GoogleDriveSyncClient(application)
    private val teamBridge = TeamBridgeClient(application)
    /**
     * Shares localStore with this view model, so packages it imports land in the same store that
     * hydration later writes to.
     */
    val packageManager = NexDrawPackageManager(application, localStore)

    fun importNexDrawPackage(uri: Uri, targetProjectId: Int?, openImmediately: Boolean) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Opening .nexdraw package..."
            
            // Requested or selected project, else the first one with a negative id, else the first one
            val targetProj = projects.find { it.id == (targetProjectId ?: selectedProjectId) }
                ?: projects.firstOrNull { it.id < 0 }
                ?: projects.first()
            
            // Returns a Result rather than throwing, so both outcomes are handled below without a
            // try block.
            val result = packageManager.importFromUri(
                sourceUri = uri,
                targetProjectId = targetProj.id,
                targetProjectName = targetProj.name,
                authorName = currentUser.name
            )
            
            // Cleared before either branch runs, so success and failure both end the loading
            // state.
            isLoading = false
            result.onSuccess { record ->
                // Put the imported drawing first, replacing any drawing with the same local id
                val updatedList = listOf(record) + drawings.filterNot { it.localId == record.localId }
                drawings = updatedList
                statusBannerMessage = "Imported editable drawing \"${record.name}\"!"
                // Opening happens only after the list is updated, so the record being edited is
                // already in state.
                if (openImmediately) {
                    setActiveEditingDrawing(record)
                }
            }
            result.onFailure { e ->
                statusBannerMessage = "Could not open .nexdraw file: ${e.message}"
            }
        }
    }

    /**
     * Downloads `gdrive://` photos and pin attachments that have no local copy and
     * stores their local paths in the drawing's annotations.
     */
    private suspend fun hydrateDrivePhotosLocally(drawing: DrawingRecord): DrawingRecord {
        // With no connected Drive client nothing is downloaded, bridge files included, and the
        // record comes back unchanged.
        if (!driveClient.isConnectedFlag) return drawing
        val annotationsData = drawing.annotationsData
        if (annotationsData.isNullOrBlank()) return drawing

        val pageAnnotations = AnnotationsEnvelope.parse(annotationsData)
        var updated = false

        val bridgePid = drawing.bridgeProjectId

        pageAnnotations.values.forEach { ann ->
            ann.photos.forEach { photo ->
                if (photo.localPath.isNullOrBlank() || !File(photo.localPath!!).exists()) {
                    if (photo.url.startsWith("gdrive://")) {
                        val fileId = photo.url.removePrefix("gdrive://")
                        // A null file means the id failed the directory check; return@forEach
                        // skips just this photo.
                        val currentTmp = drivePhotoFile(fileId) ?: return@forEach
                        // A file left by an earlier run is reused without downloading it again.
                        if (!currentTmp.exists()) {
                            if (bridgePid != null) {
                                teamBridge.downloadBridgeFile(bridgePid, fileId, currentTmp)
                            } else {
                                driveClient.downloadDriveFile(fileId, currentTmp)
                            }
                        }
                        // Checking existence after the download means a failed download leaves
                        // localPath unset and updated false.
                        if (currentTmp.exists()) {
                            photo.localPath = currentTmp.absolutePath
                            updated = true
                        }
                    }
                }
            }
            // Pin attachments follow the same steps; pins whose photos list is null are skipped.
            ann.pins.forEach { pin ->
                pin.photos?.forEach { att ->
                    if (att.localPath.isNullOrBlank() || !File(att.localPath!!).exists()) {
                        if (att.url.startsWith("gdrive://")) {
                            val fileId = att.url.removePrefix("gdrive://")
                            val currentTmp = drivePhotoFile(fileId) ?: return@forEach
                            if (!currentTmp.exists()) {
                                if (bridgePid != null) {
                                    teamBridge.downloadBridgeFile(bridgePid, fileId, currentTmp)
                                } else {
                                    driveClient.downloadDriveFile(fileId, currentTmp)
                                }
                            }
                            if (currentTmp.exists()) {
                                att.localPath = currentTmp.absolutePath
                                updated = true
                            }
                        }
                    }
                }
            }
        }

        // The photo objects were changed in place, so serializing pageAnnotations carries the new
        // paths; nothing is stored when no path changed.
        if (updated) {
            val updatedJson = AnnotationsEnvelope.serialize(pageAnnotations)
            val updatedRecord = drawing.copy(annotationsData = updatedJson)
            localStore.upsertLocalDrawing(updatedRecord)
            replaceDrawingInState(updatedRecord)
            return updatedRecord
        }
        return drawing
    }

    private fun drivePhotoFile(fileId: String): File? {
        // The canonical form resolves links and dot segments, so the prefix test below compares
        // real locations.
        val baseDir = File(localStore.photosDir.toString()).canonicalFile
        val candidate = File(localStore.photosDir, "gd_${fileId}.jpg")
        // A candidate whose canonical path leaves the photos directory, such as an id containing
        // "../", yields null instead of a file.
        return if (candidate.canonicalFile.toPath().startsWith(baseDir.toPath())) candidate else null
    }
}
