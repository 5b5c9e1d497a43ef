/*
 * Drives deletion and import of drawings, coordinating a local store, a PDF engine, a Drive
 * client, a team bridge client and a package importer from coroutines in viewModelScope. Each
 * operation turns loading on with a message, does its store, merge or upload work, then updates
 * the drawing list, clears loading and shows a banner. Imports try three routes in order: a single
 * .nexdraw package, a single file copied to the phone, or several files merged into one PDF. A
 * local import is then uploaded when the target project is an editable cloud project, and its
 * record is upgraded with the cloud ids.
 */
package com.norvaza.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.NexDrawPackageManager
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {
    val localStore = LocalBlueprintStore(application.applicationContext)
    val pdfEngine = BlueprintPdfEngine(application.applicationContext)
    val driveClient = GoogleDriveSyncClient(application.applicationContext)
    val teamBridge = TeamBridgeClient(getApplication())
    /**
     * The package manager gets the same pdfEngine instance that the view model uses for merging.
     */
    val packageManager = NexDrawPackageManager(application.applicationContext, pdfEngine)
    fun deleteDrawing(drawing: DrawingRecord) {
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Deleting \"${drawing.name}\"...")

            // Delete local file and metadata
            localStore.deleteLocalDrawing(drawing)

            // Delete from cloud
            if (drawing.isCloudBacked && drawing.bridgeProjectId == null && driveClient.isConnectedFlag() && drawing.canEdit) {
                driveClient.deleteDriveDrawing(drawing.driveFileId, drawing.driveAnnotationsFileId)
            }

            // Update UI
            setDrawings(getDrawings().filterNot { (drawing.id > 0 && it.id == drawing.id) || (it.localId == drawing.localId) })
            // Closes the editor if it was showing the drawing that was just removed.
            if (getActiveEditingDrawing()?.localId == drawing.localId) {
                setActiveEditingDrawing(null)
            }
            setLoading(false)
            setStatusBannerMessage("Deleted \"${drawing.name}\"")
        }
    }

    fun importBlueprintsFromPhone(
        uris: List<Uri>,
        customName: String,
        targetProjectId: Int,
        openAfterImport: Boolean = false // Opens the imported drawing for editing
    ) {
        // Returns before loading is set, so an empty selection leaves the UI unchanged.
        if (uris.isEmpty()) return

        viewModelScope.launch {
            setLoading(true)
            // If no project has the requested id, the first project in the list is used.
            val targetProject = getProjects().find { it.id == targetProjectId } ?: getProjects().first()
            val userName = getCurrentUser().name

            // 1. IDENTIFY IF IT IS A .NEXDRAW EDITABLE PROJECT PACKAGING EXPORT
            if (uris.size == 1 && packageManager.isNexDrawArchive(uris.first())) {
                setLoadingMessage("Importing .nexdraw project...")
                val nxRes = packageManager.importFromUri(uris.first(), targetProject.id, targetProject.name, userName)
                setLoading(false)

                nxRes.onSuccess { rec ->
                    // Optional: Rename the imported drawing if the user typed a custom name
                    val finalRec = if (customName.isNotBlank()) {
                        // A null result from the rename keeps the imported record under its
                        // original name.
                        localStore.renameDrawing(rec.localId, customName) ?: rec
                    } else rec

                    // Any entry with the same localId is removed first, so re-importing a package
                    // does not show it twice.
                    setDrawings(listOf(finalRec) + getDrawings().filter { it.localId != finalRec.localId })
                    setStatusBannerMessage("Imported editable drawing \"${finalRec.name}\"!")

                    if (openAfterImport) setActiveEditingDrawing(finalRec)
                }.onFailure { e ->
                    setStatusBannerMessage("Import failed: ${e.message}")
                }
                // Stops here so the PDF import and upload steps do not run for a package.
                return@launch
            }

            // 2. REGULAR MULTI-PAGE PDF OR SINGLE PDF IMPORT
            val importRes = if (uris.size == 1) {
                setLoadingMessage("Importing drawing...")
                localStore.importLocalUriToPhone(
                    uri = uris.first(),
                    customDrawingName = customName,
                    projectId = targetProject.id,
                    projectName = targetProject.name,
                    authorName = userName
                )
            } else {
                setLoadingMessage("Combining ${uris.size} files into multi-page PDF...")
                // The timestamp key serves as both the record's localId and the name of the merged
                // file.
                val localKey = "nx_${System.currentTimeMillis()}"
                val outFile = File(localStore.blueprintsDir, "${localKey}.pdf")
                // map turns a page-count success into a record, and a merge failure passes through
                // unchanged as importRes.
                pdfEngine.mergeUrisToSinglePdf(uris, outFile).map { pageCount ->
                    val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
                    val finalName = if (customName.isBlank()) "Combined Drawing ($pageCount pages)" else customName
                    // The id is negative so it stays apart from positive cloud ids. For example, a
                    // time ending in 1234567 ms gives 234567 and then an id of -234567. The record
                    // is saved through upsert before it is returned.
                    DrawingRecord(
                        id = -(System.currentTimeMillis() % 1_000_000).toInt(),
                        localId = localKey,
                        projectId = targetProject.id,
                        projectName = targetProject.name,
                        name = finalName,
                        fileName = outFile.name,
                        addedByUserId = getCurrentUser().id,
                        addedByUserName = userName,
                        dateAdded = timeStamp,
                        localFilePath = outFile.absolutePath,
                        syncState = StorageSyncState.LOCAL_ONLY
                    ).also { localStore.upsertLocalDrawing(it) }
                }
            }

            importRes.onSuccess { rec ->
                setDrawings(listOf(rec) + getDrawings())
                val folderId = targetProject.cloudProjectId
                val bridgeProjectId = targetProject.bridgeProjectId
                // A project counts as cloud only if it is editable and has either a bridge id or a
                // non-blank Drive folder id.
                val isCloudProject = targetProject.isCloudProject && targetProject.canEdit && (bridgeProjectId != null || !folderId.isNullOrBlank())

                if (isCloudProject && driveClient.isConnectedFlag() && rec.localFilePath != null) {
                    setLoadingMessage("Uploading \"${rec.name}\" to ${targetProject.name}...")
                    // A bridge project wins over a Drive folder when both ids are present.
                    val uploadRes = if (bridgeProjectId != null) {
                        teamBridge.uploadBridgeBlueprint(bridgeProjectId, rec.name, File(rec.localFilePath))
                    } else {
                        // folderId is non-null here, because isCloudProject with no bridge id
                        // requires a non-blank folder id.
                        driveClient.uploadBlueprintToFolder(folderId!!, rec.name, File(rec.localFilePath), authorName = getCurrentUser().name)
                    }
                    setLoading(false)

                    uploadRes.onSuccess { (newDriveFileId, newDriveAnnotationsId) ->
                        val stableUploadedId = if (bridgeProjectId != null) {
                            // The bridge project id is prefixed so that equal file ids in
                            // different bridge projects yield different stable ids.
                            GoogleDriveSyncClient.stablePositiveId("bridge_${bridgeProjectId}_$newDriveFileId")
                        } else {
                            GoogleDriveSyncClient.stablePositiveId(newDriveFileId)
                        }
                        val mergedUploaded = rec.copy(
                            id = stableUploadedId,
                            syncState = StorageSyncState.SYNCED_CLOUD,
                            driveFileId = newDriveFileId,
                            driveAnnotationsFileId = newDriveAnnotationsId,
                            cloudProjectId = folderId,
                            bridgeProjectId = bridgeProjectId
                        )
                        // The upgraded record keeps the same localId and is stored locally before
                        // it replaces the temporary entry in state.
                        localStore.upsertLocalDrawing(mergedUploaded)
                        replaceDrawingInState(mergedUploaded)
                        setStatusBannerMessage("Saved on device & uploaded \"${rec.name}\" to ${targetProject.name}!")
                        if (openAfterImport) setActiveEditingDrawing(mergedUploaded)
                    }
                    // After a failed upload the record stays LOCAL_ONLY with its negative id, and
                    // the local copy is what gets opened.
                    uploadRes.onFailure { e ->
                        setStatusBannerMessage("Saved locally (upload failed: ${e.message})")
                        if (openAfterImport) setActiveEditingDrawing(rec)
                    }
                } else {
                    // Reached for non-cloud projects, a disconnected Drive client, or a record
                    // with no local file path.
                    setLoading(false)
                    setStatusBannerMessage("Added \"${rec.name}\" to ${targetProject.name}")
                    if (openAfterImport) setActiveEditingDrawing(rec)
                }
            }

            // Covers a failed copy or merge; a package import failure is handled separately above.
            importRes.onFailure { e ->
                setLoading(false)
                setStatusBannerMessage("Import failed: ${e.message}")
            }
        }
    }
}
