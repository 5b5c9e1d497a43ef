package com.norvaza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.StorageSyncState
import java.io.File
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Local persistence; every cloud fetch is merged through it, and each drawing updated by an
     * upload or merge is written back to it before the in-memory list is patched.
     */
    val localStore = LocalBlueprintStore(application)
    /**
     * Google Drive client; its isConnectedFlag gates the whole sync, and it supplies workspace
     * snapshots, folder creation, blueprint uploads and annotation reads and writes.
     */
    val driveClient = GoogleDriveSyncClient(application)
    /**
     * Team client used for account status, shared projects and drawings, and annotation reads and
     * writes for any drawing that resolves to a bridge project id.
     */
    val teamBridge = TeamBridgeClient()

    // Uploads local-only drawings and merges offline edits into Drive or team projects, then refreshes the state.
    fun syncAllOfflineEditsToCloud() {
        // Returns before any coroutine starts, so the loading state is never touched when Drive is
        // disconnected.
        if (!driveClient.isConnectedFlag) {
            setStatusBannerMessage("Connect Google Drive first to sync.")
            return
        }
        // The finally block clears loading on every exit, including the early return@launch when
        // both workspace fetches fail.
        viewModelScope.launch {
            setLoading(true)
            setStatusBannerMessage(null)
            // uploadedLocalCount and synced count only successful saves, and teamMergedEdits adds
            // merge conflicts only for those saves.
            var uploadedLocalCount = 0
            var synced = 0
            var teamMergedEdits = 0
            // Keeps only the first failure message, because every later assignment checks for null
            // first.
            var lastError: String? = null
            try {
                setLoadingMessage("Checking Google Drive & shared team projects...")
                val snapshotResult = driveClient.fetchWorkspace()
                val accountResult = teamBridge.fetchAccountStatus()
                // A failed account-status call is ignored and leaves the current team status
                // unchanged.
                accountResult.getOrNull()?.let { setTeamAccountStatus(it) }
                val bridgeResult = teamBridge.fetchSharedWorkspace()
                val bridgeProjects = bridgeResult.getOrNull()?.first.orEmpty()
                val bridgeDrawings = bridgeResult.getOrNull()?.second.orEmpty()

                // Sync aborts only when both sources fail; if one succeeds, the other contributes
                // empty lists and the run continues.
                if (snapshotResult.isFailure && bridgeResult.isFailure) {
                    setCloudConnected(false)
                    setStatusBannerMessage("Google Drive sync issue: ${snapshotResult.exceptionOrNull()?.message ?: "Could not reach Google Drive"}")
                    return@launch
                }

                val snapshot = snapshotResult.getOrNull()
                val driveProjects = snapshot?.projects.orEmpty()
                val driveDrawings = snapshot?.drawings.orEmpty()
                snapshot?.user?.let { currentUser = it }
                setCloudConnected(true)
                // Drive and team lists are concatenated before merging, so projects and drawings
                // reflect both sources.
                projects = localStore.mergeCloudAndLocalProjects(driveProjects + bridgeProjects)
                drawings = localStore.mergeCloudAndLocalDrawings(driveDrawings + bridgeDrawings)

                // Upload local-only offline drawings to user's personal Drive
                val driveProjectsMutable = driveProjects.toMutableList()
                // A drawing whose local file no longer exists is skipped without any error being
                // recorded.
                val localOnlyDrawings = drawings.filter { !it.isCloudBacked && !it.localFilePath.isNullOrBlank() && File(it.localFilePath).exists() }
                for ((idx, dw) in localOnlyDrawings.withIndex()) {
                    val file = File(dw.localFilePath!!)
                    // A missing or blank project name falls back to the default folder. Matching
                    // is case-insensitive and accepts only an editable folder that has a cloud id.
                    val targetProjName = dw.projectName?.trim().takeIf { !it.isNullOrBlank() } ?: "My Local Drawings"
                    
                    var targetDriveProj = driveProjectsMutable.find { it.name.equals(targetProjName, true) && !it.cloudProjectId.isNullOrBlank() && it.canEdit }
                    if (targetDriveProj == null) {
                        setLoadingMessage("Creating Google Drive folder \"$targetProjName\"...")
                        val created = driveClient.createDriveProject(targetProjName, "Synced from NexDraw")
                        created.getOrNull()?.let { 
                            targetDriveProj = it
                            driveProjectsMutable.add(it)
                        }
                        // When folder creation fails, the error is recorded and the drawing is
                        // then skipped by the continue below.
                        created.exceptionOrNull()?.let { if (lastError == null) lastError = it.message }
                    }
                    // Skipped drawings are neither counted nor changed in the local store.
                    val driveProj = targetDriveProj ?: continue
                    val folderId = driveProj.cloudProjectId ?: continue
                    
                    setLoadingMessage("Uploading \"${dw.name}\" to Google Drive (${idx + 1}/${localOnlyDrawings.size})...")
                    val pages = AnnotationsEnvelope.parse(dw.annotationsData)
                    // The pages are serialized only after uploadPendingOfflinePhotos has run on
                    // them.
                    uploadPendingOfflinePhotos(folderId, pages)
                    // A drawing with no annotations uploads null rather than a serialized empty
                    // parse.
                    val mergedJson = if (dw.annotationsData != null) AnnotationsEnvelope.serialize(pages) else null
                    val result = driveClient.uploadBlueprintToFolder(folderId, dw.name, file, mergedJson, dw.scaleRatio, currentUser.name)
                    result.getOrNull()?.let { (newDrawingFileId, newAnnotationsFileId) ->
                        uploadedLocalCount++
                        val updated = dw.copy(id = GoogleDriveSyncClient.stablePositiveId(newDrawingFileId), projectId = driveProj.id, projectName = driveProj.name, annotationsData = mergedJson, syncState = StorageSyncState.SYNCED_CLOUD, baseCloudAnnotationsData = mergedJson, driveFileId = newDrawingFileId, driveAnnotationsFileId = newAnnotationsFileId, driveFolderId = folderId)
                        localStore.upsertLocalDrawing(updated)
                        replaceDrawingInState(updated)
                    }
                    result.exceptionOrNull()?.let { if (lastError == null) lastError = it.message }
                }

                // Only edited, cloud-backed, editable drawings are merged; local-only uploads have
                // already been marked synced above.
                val modified = drawings.filter { it.syncState == StorageSyncState.MODIFIED_OFFLINE && it.isCloudBacked && it.canEdit }
                for ((idx, dw) in modified.withIndex()) {
                    val project = projects.find { it.id == dw.projectId }
                    // The drawing's own folder and bridge ids take priority over its project's
                    // ids. A drawing with neither target is skipped.
                    val folderId = dw.driveFolderId ?: project?.cloudProjectId
                    val bridgePid = dw.bridgeProjectId ?: project?.bridgeProjectId
                    if (bridgePid == null && folderId.isNullOrBlank()) continue
                    setLoadingMessage("Merging & syncing \"${dw.name}\" (${idx + 1}/${modified.size})...")
                    val localPages = AnnotationsEnvelope.parse(dw.annotationsData)
                    uploadPendingOfflinePhotos(folderId, localPages, bridgePid)
                    // With no annotations file id, or when the fetch fails, the cloud side is
                    // null. Bridge drawings read from the team client and all others read from
                    // Drive.
                    val cloudPayload = if (dw.driveAnnotationsFileId == null) null else if (bridgePid != null) teamBridge.fetchBridgeAnnotations(bridgePid, dw.driveAnnotationsFileId).getOrNull() else driveClient.fetchAnnotationPayloadByFileId(dw.driveAnnotationsFileId).getOrNull()
                    // The merge combines the last synced base, the current cloud payload and the
                    // local pages.
                    val (mergedPages, conflicts) = AnnotationsEnvelope.threeWayMerge(dw.baseCloudAnnotationsData, cloudPayload?.annotationsData, localPages)
                    // The local scale ratio wins, and the cloud value is used only when the local
                    // one is null.
                    val resolvedScale = dw.scaleRatio ?: cloudPayload?.scaleRatio
                    val mergedJson = AnnotationsEnvelope.serialize(mergedPages)
                    // The Drive branch runs only when bridgePid is null, and the earlier skip
                    // check then requires folderId to be non-blank.
                    val result = if (bridgePid != null) teamBridge.saveBridgeAnnotations(bridgePid, dw.name, dw.driveAnnotationsFileId, mergedJson, resolvedScale) else driveClient.saveAnnotationPayload(folderId!!, dw.name, dw.driveAnnotationsFileId, mergedJson, resolvedScale, currentUser.name)
                    result.getOrNull()?.let { driveAnnotationsId ->
                        synced++
                        teamMergedEdits += conflicts
                        // Records the returned annotations id and the folder and bridge ids that
                        // were used, so the next sync targets the same place.
                        val updated = dw.copy(scaleRatio = resolvedScale, annotationsData = mergedJson, syncState = StorageSyncState.SYNCED_CLOUD, baseCloudAnnotationsData = mergedJson, driveAnnotationsFileId = driveAnnotationsId, driveFolderId = folderId, bridgeProjectId = bridgePid)
                        localStore.upsertLocalDrawing(updated)
                        replaceDrawingInState(updated)
                    }
                    result.exceptionOrNull()?.let { if (lastError == null) lastError = it.message }
                }

                // The refresh runs only if something was saved. If both refetches fail, the state
                // patched during this run is kept.
                if (uploadedLocalCount > 0 || synced > 0) {
                    val fs = driveClient.fetchWorkspace().getOrNull()
                    val fb = teamBridge.fetchSharedWorkspace().getOrNull()
                    if (fs != null || fb != null) {
                        setCloudConnected(true)
                        fs?.user?.let { currentUser = it }
                        projects = localStore.mergeCloudAndLocalProjects((fs?.projects.orEmpty() + fb?.first.orEmpty()))
                        drawings = localStore.mergeCloudAndLocalDrawings((fs?.drawings.orEmpty() + fb?.second.orEmpty()))
                    }
                }
                val drDrive = drawings.count { it.isCloudBacked }
                val pjDrive = projects.count { it.isCloudProject }
                // Messages are chosen in order of priority. For example, with 2 uploads, 0 syncs
                // and a recorded error, the upload message is shown and the error is hidden.
                setStatusBannerMessage(when {
                    uploadedLocalCount > 0 && synced > 0 -> "Uploaded $uploadedLocalCount local drawing(s) & synced $synced edit(s) to Google Drive!"
                    uploadedLocalCount > 0 -> "Uploaded $uploadedLocalCount drawing(s) to your Google Drive /NexDraw folder!"
                    synced > 0 -> "Synced $synced edit(s) to Google Drive (merged $teamMergedEdits team update(s))!"
                    lastError != null -> "Google Drive sync issue: $lastError"
                    else -> "Up to date — $pjDrive Drive project(s) & $drDrive drawing(s)"
                })
            } catch (throwable: Throwable) {
                // Any exception thrown by a client or store call ends the run here, and loading is
                // still cleared by the finally block.
                setStatusBannerMessage("Google Drive sync error: ${throwable.message}")
            } finally {
                setLoading(false)
            }
        }
    }

}
