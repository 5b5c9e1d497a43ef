/*
 * Keeps the in-memory drawing list and the open editor's drawing in step with the local store, and
 * pushes locally held photos to either a team bridge project or a Drive project folder. New sheets
 * and scale edits are written through the local store first, then reflected in `drawings` and
 * `activeEditingDrawing`. Every photo upload needs the Drive connection flag set, even uploads
 * that go through the bridge.
 */
package com.norvaza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {
    private val localStore = LocalBlueprintStore(application)
    private val driveClient = GoogleDriveSyncClient(application)
    private val teamBridge = TeamBridgeClient()

    fun createBlankGridBlueprint(name: String, targetProjectId: Int, openImmediately: Boolean) {
        viewModelScope.launch {
            loading = true
            loadingMessage = "Creating blank drafting sheet..."
            // An unknown target id falls back to the first project in `projects` rather than
            // failing.
            val targetProject = projects.firstOrNull { it.id == targetProjectId } ?: projects.first()
            // A blank or whitespace-only name becomes "Site Sketch " plus the day, abbreviated
            // month and hour:minute.
            val cleanName = name.trim().ifBlank { "Site Sketch ${SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date())}" }
            // The sheet is built on the IO dispatcher, and the state updates after it run back in
            // the launching coroutine.
            val created = withContext(Dispatchers.IO) { createBlankSheet(targetProject, cleanName) }
            // Prepending puts the new sheet at the head of the list.
            drawings = listOf(created) + drawings
            loading = false
            statusBannerMessage = "Created blank sheet \"${created.name}\""
            if (openImmediately) activeEditingDrawing = created
        }
    }

    fun saveScaleRatio(drawing: DrawingRecord, newRatio: Double) {
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
        // Cloud-backed drawings are marked MODIFIED_OFFLINE so the edit shows as unsynced, while
        // local-only drawings keep their current state.
        val updated = drawing.copy(
            scaleRatio = newRatio,
            lastEditedById = currentUser.id,
            lastEditedByName = currentUser.name,
            lastEditedAt = nowStr,
            syncState = if (drawing.isCloudBacked()) StorageSyncState.MODIFIED_OFFLINE else drawing.syncState,
        )
        // The edit is persisted before the list and the editor copy are updated, matched by
        // `localId`.
        localStore.upsertLocalDrawing(updated)
        replaceDrawingInState(updated)
        if (activeEditingDrawing?.localId == updated.localId) {
            activeEditingDrawing = updated
        }
    }

    // Uploads page and pin photos that only exist locally, replacing their URL on a successful upload.
    private suspend fun uploadPendingOfflinePhotos(
        projectFolderId: String?,
        map: MutableMap<Int, PageAnnotations>,
        bridgeProjectId: Int? = null,
    ) {
        if (!driveClient.isConnectedFlag()) return
        // At least one destination is required, and the bridge wins when both are given, so the
        // `projectFolderId!!` calls below run only when the folder id is non-blank.
        if (bridgeProjectId == null && projectFolderId.isNullOrBlank()) return
        for (pageAnn in map.values) {
            for (photo in pageAnn.photos) {
                val lp = photo.localPath
                if (lp.isNullOrBlank() || photo.url.startsWith("gdrive://") || photo.url.startsWith("http")) continue
                val file = File(lp)
                if (file.exists()) {
                    val gdUrl = if (bridgeProjectId != null) {
                        teamBridge.uploadBridgePhoto(bridgeProjectId, file).getOrNull()
                    } else {
                        driveClient.uploadPhotoToProjectFolder(projectFolderId!!, file).getOrNull()
                    }
                    // A failed upload or a missing file leaves the local URL in place, so a later
                    // call retries it. Photos are updated in place inside `map`.
                    if (gdUrl != null) photo.url = gdUrl
                }
            }
            for (pin in pageAnn.pins) {
                pin.photos?.forEach { att ->
                    val lp = att.localPath
                    // `return@forEach` skips only this attachment and moves on to the next.
                    if (lp.isNullOrBlank() || att.url.startsWith("gdrive://") || att.url.startsWith("http")) return@forEach
                    val file = File(lp)
                    if (file.exists()) {
                        val gdUrl = if (bridgeProjectId != null) {
                            teamBridge.uploadBridgePhoto(bridgeProjectId, file).getOrNull()
                        } else {
                            driveClient.uploadPhotoToProjectFolder(projectFolderId!!, file).getOrNull()
                        }
                        if (gdUrl != null) att.url = gdUrl
                    }
                }
            }
        }
    }

    /**
     * Returns the uploaded URL, or null when disconnected, when the id is non-positive or unknown,
     * when the project has no destination, or when the upload fails.
     */
    suspend fun uploadPhotoIfCloudConnected(projectId: Int, photoFile: File): String? {
        if (!driveClient.isConnectedFlag() || projectId <= 0) return null
        val proj = projects.firstOrNull { it.id == projectId } ?: return null
        val bridgePid = proj.bridgeProjectId
        if (bridgePid != null) {
            // Only bridge projects check `canEdit`; Drive-folder uploads do not.
            if (!proj.canEdit) return null
            return teamBridge.uploadBridgePhoto(bridgePid, photoFile).getOrNull()
        }
        val cloudProjectId = proj.cloudProjectId ?: return null
        return driveClient.uploadPhotoToProjectFolder(cloudProjectId, photoFile).getOrNull()
    }
}
