/*
 * Saves a drawing's annotations in two phases. First it writes the serialized pages to the local
 * store and UI state. Then, for a cloud-backed drawing with a resolvable target and a connected
 * drive, it pulls the latest cloud copy, three-way merges it with the local pages against the last
 * agreed base, and uploads the result. The target is the team bridge when a bridge project id
 * resolves, otherwise the user's own Drive folder. If the upload fails, the drawing stays saved
 * locally as modified offline.
 */
package com.norvaza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.StorageSyncState
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    // -----------------------------------------------------------------
    // Google Drive and team bridge sync clients
    // -----------------------------------------------------------------
    val driveClient = GoogleDriveSyncClient(application)
    /**
     * Both clients are created once per ViewModel. The connected flag on driveClient gates phase 2
     * even when the bridge is the target.
     */
    val teamBridge = TeamBridgeClient(application)

    /**
     * Saves the annotations on the device, then merges them with the latest cloud copy and
     * uploads the result when the drawing is cloud-backed and the drive is connected.
     */
    fun saveAnnotations(
        drawing: DrawingRecord,
        allPagesMap: Map<Int, com.norvaza.app.model.PageAnnotations>,
        scaleRatio: Double?
    ) {
        // Everything runs in one coroutine, so the local save always finishes before any cloud
        // step starts.
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Saving drawing...")
            val annotationsJson = AnnotationsEnvelope.serialize(allPagesMap)
            // The timestamp has minute resolution, so two saves in the same minute carry the same
            // lastModified.
            val currentDate = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())

            // Phase 1: stamp the offline payload + explicit active user
            val updatedLocally = drawing.copy(
                scaleRatio = scaleRatio,
                annotationsJson = annotationsJson,
                lastEditorId = currentUser.id,
                lastEditorName = currentUser.name,
                lastModified = currentDate,
                // Already-cloud-backed drawings become MODIFIED_OFFLINE until the upload succeeds;
                // other drawings stay LOCAL_ONLY.
                syncState = if (drawing.isCloudBacked()) StorageSyncState.MODIFIED_OFFLINE else StorageSyncState.LOCAL_ONLY
            )
            // The local write happens before any network call, so the edit survives a skipped or
            // failed upload.
            localStore.upsertLocalDrawing(updatedLocally)
            replaceDrawingInState(updatedLocally)
            setActiveEditingDrawing(updatedLocally)

            // Resolve from the drawing first, then from the parent project
            // - for BOTH own-cloud and team-bridge modes.
            val folderId = drawing.driveFolderId
                ?: projects.firstOrNull { it.id == drawing.projectId }?.cloudProjectId
            // An id on the drawing wins over the project's. A bridge id from either source
            // switches the whole flow to the bridge client, even when a folder id is also set.
            val bridgeId = drawing.bridgeProjectId
                ?: projects.firstOrNull { it.id == drawing.projectId }?.bridgeProjectId

            // Shared merge-and-upload flow (applies to BOTH own-cloud and team-bridge modes)
            suspend fun executeCloudMergeFlow(rootIdForSaving: String?) {
                // Ensure any queued offline photos are flushed to Drive first
                uploadPendingOfflinePhotos(folderId, allPagesMap, bridgeId)

                // Fetch the latest cloud snapshot so local saves merge instead of overwriting
                val cloudSource = drawing.driveAnnotationsFileId
                // With no known annotations file, nothing is fetched and the merge sees no cloud
                // side.
                val cloudPayloadResult = if (cloudSource != null) {
                    if (bridgeId != null) teamBridge.fetchBridgeAnnotations(bridgeId, cloudSource)
                    else driveClient.fetchAnnotationPayloadByFileId(cloudSource)
                } else null
                // A failed fetch is dropped here and treated like a missing cloud copy, so the
                // merge still runs with the local pages against the base.
                val cloudPayload = cloudPayloadResult?.getOrNull()

                // mergedCount is reported in the banner as the number of teammate updates taken
                // in, so 2 gives "merged 2 teammate update(s)".
                val (mergedPagesMap, mergedCount) = AnnotationsEnvelope.threeWayMerge(
                    baseJson = drawing.baseCloudAnnotationsData,
                    cloudJson = cloudPayload?.annotationsData,
                    localPages = allPagesMap
                )
                // A scale set locally wins. A null local scale falls back to the cloud copy's.
                val mergedScale = scaleRatio ?: cloudPayload?.scaleRatio
                val mergedJson = AnnotationsEnvelope.serialize(mergedPagesMap)

                val syncResult = if (bridgeId != null) {
                    teamBridge.saveBridgeAnnotations(
                        projectId = bridgeId,
                        drawingName = drawing.name,
                        existingFileId = drawing.driveAnnotationsFileId,
                        annotationsData = mergedJson,
                        scaleRatio = mergedScale
                    )
                } else {
                    // rootIdForSaving is non-null here because the flow passes null only when
                    // bridgeId is set, and phase 2 requires a non-blank folderId otherwise.
                    driveClient.saveAnnotationPayload(
                        folderId = rootIdForSaving!!,
                        drawingName = drawing.name,
                        existingFileId = drawing.driveAnnotationsFileId,
                        annotationsData = mergedJson,
                        scaleRatio = mergedScale,
                        uploadedBy = currentUser.name
                    )
                }

                // Loading is cleared before either outcome is reported.
                setLoading(false)

                if (syncResult.isSuccess) {
                    val actualAnnotationsFileId = syncResult.getOrNull()
                    setCloudConnected(true)
                    // The merged JSON becomes both the working annotations and the base for the
                    // next three-way merge. The file id returned by the upload replaces the old
                    // one.
                    val syncedDrawing = updatedLocally.copy(
                        scaleRatio = mergedScale,
                        annotationsJson = mergedJson,
                        syncState = StorageSyncState.SYNCED_CLOUD,
                        // The merged result is now the agreed shared base.
                        baseCloudAnnotationsData = mergedJson,
                        driveAnnotationsFileId = actualAnnotationsFileId,
                        driveFolderId = folderId,
                        bridgeProjectId = bridgeId
                    )
                    localStore.upsertLocalDrawing(syncedDrawing)
                    replaceDrawingInState(syncedDrawing)
                    setActiveEditingDrawing(syncedDrawing)

                    val isBridge = bridgeId != null
                    setStatusBannerMessage(
                        if (mergedCount > 0) "Synced to team Drive & merged $mergedCount teammate update(s)!"
                        else if (isBridge) "Saved & synced straight to Manager's Google Drive!"
                        else "Saved on device & synced to your Google Drive!"
                    )
                }
                // On failure the drawing keeps its phase 1 state, MODIFIED_OFFLINE, and only the
                // connection flag and banner change.
                syncResult.exceptionOrNull()?.let { error ->
                    setCloudConnected(false)
                    setStatusBannerMessage("Saved offline on device (tap Sync when online: ${error.message})")
                }
            }

            // Phase 2: sync to the cloud when the drawing is cloud-backed and the drive is connected
            if (drawing.isCloudBacked() && (bridgeId != null || !folderId.isNullOrBlank()) && driveClient.isConnectedFlag()) {
                // Viewers keep the local save but never fetch, merge or upload.
                if (!drawing.canEdit) {
                    setLoading(false)
                    setStatusBannerMessage("Saved locally only — your role on this shared project is Viewer.")
                } else {
                    setLoadingMessage(if (bridgeId != null) "Syncing changes to Manager's Google Drive..." else "Syncing annotations to your Google Drive...")

                    if (bridgeId != null) {
                        // Team bridge: fetch the shared copy, merge and save through the bridge
                        executeCloudMergeFlow(null)
                    } else {
                        // Own cloud: back up to the user's Google Drive folder
                        executeCloudMergeFlow(folderId)
                    }
                }
            } else {
                // Local-only drawings, unresolved targets and a disconnected drive all end here
                // after the local save.
                setLoading(false)
                setStatusBannerMessage("Saved \"${drawing.name}\" on device!")
            }
        }
    }
}
