/*
 * Drives team sharing of drawing projects: it gets offline Drive consent and links it to the team
 * bridge, shares a project to get an invite code, invites members, flips their roles and loads the
 * team roster. Each network step runs in viewModelScope. Where a loading flag is set first, every
 * outcome branch clears it, and results go to banner messages and team state. A share that is
 * waiting on offline access is held in pendingShareProjectAfterOfflineAuth, and
 * onOfflineBridgeConsentResult resumes it once linking succeeds. Every project action needs
 * project.cloudProjectId and returns silently when it is null.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.GoogleDriveSyncClient.OfflineBridgeAuthOutcome
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.BridgeMember
import com.norvaza.app.model.Project
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    // Project to share once offline Drive access has been granted.
    private var pendingShareProjectAfterOfflineAuth: Project? = null
    val driveClient: GoogleDriveSyncClient
    val teamBridge: TeamBridgeClient

    /**
     * The stored consent intent is cleared first on every result. Only RESULT_OK with non-null
     * data continues, and any other result drops the held project.
     */
    fun onOfflineBridgeConsentResult(resultCode: Int, data: Intent?) {
        setPendingOfflineBridgeConsentIntent(null)
        if (resultCode == Activity.RESULT_OK && data != null) {
            viewModelScope.launch {
                setLoading(true)
                setLoadingMessage("Completing Team Drive Sync setup...")
                // Three outcomes: Ready carries a server auth code for the bridge to link.
                // NeedsConsent stores a new intent for another consent round and keeps the held
                // project. Error shows its message.
                when (val outcome = driveClient.handleOfflineBridgeConsentResult(data)) {
                    is OfflineBridgeAuthOutcome.Ready -> {
                        teamBridge.linkDriveBridge(outcome.serverAuthCode)
                            .onSuccess {
                                refreshTeamAccountStatus()
                                setLoading(false)
                                setStatusBannerMessage("24/7 Team Drive Sync enabled!")
                                // The held project is read and cleared before sharing.
                                // skipOfflinePrompt = true stops enableTeamSharingForProject from
                                // asking for offline access again.
                                val pending = pendingShareProjectAfterOfflineAuth
                                if (pending != null) {
                                    pendingShareProjectAfterOfflineAuth = null
                                    enableTeamSharingForProject(pending, skipOfflinePrompt = true)
                                }
                            }.onFailure { error ->
                                setLoading(false)
                                setStatusBannerMessage("Could not link offline Drive sync: ${error.message}")
                            }
                    }
                    is OfflineBridgeAuthOutcome.NeedsConsent -> {
                        setLoading(false)
                        setPendingOfflineBridgeConsentIntent(outcome.pendingIntent)
                    }
                    is OfflineBridgeAuthOutcome.Error -> {
                        setLoading(false)
                        setStatusBannerMessage(outcome.message)
                    }
                }
            }
        } else {
            // Dropping the held project here means a later successful consent shares nothing.
            pendingShareProjectAfterOfflineAuth = null
            setStatusBannerMessage("Offline Team Drive Sync authorization cancelled.")
        }
    }

    fun loadProjectTeam(project: Project) {
        // The shown roster is cleared first. Account status and then the roster are fetched in
        // order, and a failed status fetch is ignored so the roster still loads. The team-loading
        // flag is cleared after both calls, whatever their outcome.
        val folderId = project.cloudProjectId ?: return
        setActiveTeamProjectInfo(null)
        setTeamProjectLoading(true)
        viewModelScope.launch {
            teamBridge.fetchAccountStatus()
                .onSuccess { status -> setTeamAccountStatus(status) }
            teamBridge.getProjectTeam(folderId)
                .onSuccess { info -> setActiveTeamProjectInfo(info) }
                .onFailure { error ->
                    setStatusBannerMessage("Could not load team roster: ${error.message}")
                }
            setTeamProjectLoading(false)
        }
    }

    /**
     * Clears the roster and collaborator list locally without any network call.
     */
    fun clearProjectTeam() {
        setActiveTeamProjectInfo(null)
        setActiveFolderCollaborators(emptyList())
    }

    fun enableTeamSharingForProject(
        project: Project,
        defaultJoinRole: String = "editor",
        skipOfflinePrompt: Boolean = false
    ) {
        val folderId = project.cloudProjectId ?: return
        // Ask for offline Drive access first when a web client id is configured but no refresh token exists yet.
        val offlineReady = teamAccountStatus.hasOfflineRefreshToken ||
            teamAccountStatus.webClientId.isBlank()
        if (!skipOfflinePrompt && !offlineReady) {
            requestOfflineBridgeAccess(project)
            return
        }
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Generating Team Invite Code for \"${project.name}\"...")
            teamBridge.shareProject(folderId, project.name, defaultJoinRole)
                .onSuccess { info ->
                    setLoading(false)
                    setActiveTeamProjectInfo(info)
                    // Only usedSeats is taken from the response, and copy keeps every other
                    // account field as it was.
                    setTeamAccountStatus(teamAccountStatus.copy(usedSeats = info.usedSeats))
                    setStatusBannerMessage(
                        "Team sharing active! Invite code: ${info.inviteCode}"
                    )
                }.onFailure { error ->
                    setLoading(false)
                    setStatusBannerMessage(error.message ?: "Could not enable team sharing")
                }
        }
    }

    fun inviteTeamMember(
        project: Project,
        email: String,
        role: String,
        onDone: () -> Unit = {}
    ) {
        val folderId = project.cloudProjectId ?: return
        val cleanEmail = email.trim()
        // A minimal check: " a@b " is trimmed to "a@b" and passes. Text with no @ or only spaces
        // is rejected before any network call.
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            setStatusBannerMessage("Please enter a valid Google email address.")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Inviting $cleanEmail (${role.uppercase()})...")
            teamBridge.inviteMember(folderId, project.name, cleanEmail, role)
                .onSuccess { info ->
                    setLoading(false)
                    setActiveTeamProjectInfo(info)
                    setTeamAccountStatus(teamAccountStatus.copy(usedSeats = info.usedSeats))
                    setStatusBannerMessage(
                        "Invited $cleanEmail as ${role.uppercase()}! " +
                            "They can open NexDraw free & tap Sync."
                    )
                    // onDone runs only after a successful invite, never on failure.
                    onDone()
                }.onFailure { error ->
                    setLoading(false)
                    setStatusBannerMessage(error.message ?: "Invite failed")
                }
        }
    }

    fun toggleTeamMemberRole(project: Project, member: BridgeMember) {
        val folderId = project.cloudProjectId ?: return
        // The role flips between two values: "editor" in any letter case becomes viewer, and any
        // other role becomes editor.
        val nextRole = if (member.role.equals("editor", true)) "viewer" else "editor"
        viewModelScope.launch {
            teamBridge.updateMemberRole(folderId, member.email, nextRole)
                .onSuccess {
                    // On success the whole roster is reloaded through loadProjectTeam rather than
                    // patched locally. No loading flag is set for the role change itself.
                    loadProjectTeam(project)
                    setStatusBannerMessage("Updated ${member.email} to ${nextRole.uppercase()}")
                }.onFailure { error ->
                    setStatusBannerMessage("Could not update role: ${error.message}")
                }
        }
    }
}
