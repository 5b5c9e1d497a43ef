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
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Project
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Connects the UI to local folder storage, Google Drive projects, team membership and .nexdraw
 * export, reporting progress through the loading flag and message and every outcome through
 * statusBannerMessage.
 */
class DrawingsViewModel(
    application: Application,
    private val localStore: LocalBlueprintStore,
    val driveClient: GoogleDriveSyncClient,
    val teamBridge: TeamBridgeClient,
    val packageManager: NexDrawPackageManager
) : AndroidViewModel(application) {

    fun removeTeamMember(project: Project, email: String) {
        // Projects without a cloud id have no team, so the call returns without launching work or
        // showing a banner.
        val folderId = project.cloudProjectId ?: return
        viewModelScope.launch {
            // On success the first value of the returned pair is the seat count now used, and the
            // second is ignored.
            teamBridge.removeMember(folderId, email)
                .onSuccess { (used, _) ->
                    // Keep the seat usage reported by the server
                    teamAccountStatus = teamAccountStatus.copy(seatsUsed = used)
                    // Reloads the member list from the server after the removal rather than
                    // editing the cached list locally.
                    loadProjectTeam(project)
                    statusBannerMessage = "Removed $email from \"${project.name}\" (access revoked immediately)"
                }
                .onFailure {
                    statusBannerMessage = "Could not remove member: ${it.message}"
                }
        }
    }

    fun joinTeamByCode(inviteCode: String, onJoined: () -> Unit = {}) {
        // A Drive connection is required before joining, so without one only the banner is set and
        // no coroutine starts.
        if (!driveClient.isConnectedFlag()) {
            statusBannerMessage = "Connect your free Google account first, then enter the Team Code."
            return
        }
        viewModelScope.launch {
            loading = true
            loadingMessage = "Joining team project..."
            val result = teamBridge.joinByCode(inviteCode)
            // The loading flag is cleared before the result is inspected, so it resets on both
            // success and failure.
            loading = false
            result
                .onSuccess { (projectName, managerName, role) ->
                    statusBannerMessage = "Joined \"$projectName\" (hosted by $managerName • ${role.uppercase(Locale.ROOT)}) — syncing drawings..."
                    onJoined()
                    // A non-silent refresh pulls the newly joined project's drawings into the
                    // workspace; onJoined runs first, before the refresh starts.
                    refreshCloudWorkspace(silent = false)
                }
                .onFailure {
                    // Falls back to a generic message when the failure carries no message text.
                    statusBannerMessage = it.message ?: "Could not join team project"
                }
        }
    }

    /**
     * Thin alias for loadProjectTeam, and the next two methods delegate the same way.
     */
    fun loadProjectCollaborators(project: Project) {
        loadProjectTeam(project)
    }

    fun clearProjectCollaborators() {
        clearProjectTeam()
    }

    fun shareProjectWithTeammate(project: Project, email: String, role: String, onDone: () -> Unit = {}) {
        inviteTeamMember(project, email, role, onDone)
    }

    fun removeProjectCollaborator(project: Project, permissionId: String) {
        removeTeamMember(project, permissionId)
    }

    /**
     * Yields null for projects that exist only locally.
     */
    fun getProjectDriveLink(project: Project): String? =
        project.cloudProjectId?.let { driveClient.getDriveFolderWebLink(it) }

    fun createLocalProject(name: String, description: String = "", selectAfterCreate: Boolean = true): Project {
        val project = localStore.createLocalProject(name, description)
        // The project list is re-read from the store so it includes the new folder in the store's
        // ordering.
        projects = localStore.getProjects()
        // Callers can create a folder without changing the current selection by passing false.
        if (selectAfterCreate) selectedProjectId = project.id
        statusBannerMessage = "Created local folder \"${project.name}\""
        return project
    }

    fun createGoogleDriveProject(name: String, description: String = "", onCreated: () -> Unit = {}) {
        if (!driveClient.isConnectedFlag()) {
            statusBannerMessage = "Connect Google Drive first to create a synced Drive project."
            return
        }
        viewModelScope.launch {
            loading = true
            loadingMessage = "Creating Google Drive folder \"$name\"..."
            // Drive creation runs inside the coroutine; the loading message shows until the call
            // returns.
            val result = driveClient.createDriveProject(name, description)
            loading = false
            result
                .onSuccess { project ->
                    selectedProjectId = project.id
                    statusBannerMessage = "Created Google Drive project \"${project.name}\" inside /NexDraw/"
                    refreshCloudWorkspace(silent = true)
                    onCreated()
                }
                .onFailure {
                    statusBannerMessage = "Failed to create Drive folder: ${it.message}"
                }
        }
    }

    fun renameLocalProject(projectId: Int, newName: String, newDescription: String? = null) {
        // The store returns the updated project list, and drawings are re-read from the store
        // afterwards; the banner shows the trimmed name.
        projects = localStore.renameLocalProject(projectId, newName, newDescription)
        drawings = localStore.getLocalDrawings()
        statusBannerMessage = "Renamed folder to \"${newName.trim()}\""
    }

    fun deleteLocalProject(projectId: Int, deleteContainedDrawings: Boolean) {
        // The name is read before deletion because the project leaves the list afterwards;
        // "Folder" is used if the id is not found.
        val projectName = projects.firstOrNull { it.id == projectId }?.name ?: "Folder"
        // The store returns a pair of the remaining projects and the remaining local drawings.
        val result = localStore.deleteLocalProject(projectId, deleteContainedDrawings)
        projects = result.first
        drawings = result.second
        // Clears the selection when it pointed at the deleted folder, so it never refers to a
        // removed id.
        if (selectedProjectId == projectId) selectedProjectId = null
        statusBannerMessage = "Deleted local folder \"$projectName\""
    }

    /**
     * Writes the drawing as a .nexdraw package to [destUri], optionally using the
     * in-editor pages and scale instead of the stored ones.
     */
    fun exportDrawingAsNexDrawPackage(
        drawing: DrawingRecord,
        destUri: Uri,
        livePages: Map<Int, PageAnnotations>? = null,
        liveScale: Double? = null
    ) {
        viewModelScope.launch {
            loading = true
            loadingMessage = "Packaging \"${drawing.name}.nexdraw\"..."
            // Null livePages or liveScale are passed through as they are; per the doc comment, the
            // stored pages and scale are then used.
            val result = packageManager.exportToUri(drawing, livePages, liveScale, destUri)
            loading = false
            result
                .onSuccess {
                    statusBannerMessage = "Saved \"${drawing.name}.nexdraw\" — editable on any device or cloud!"
                }
                .onFailure {
                    statusBannerMessage = "Export failed: ${it.message}"
                }
        }
    }
}
