/*
 * Keeps the drawing screen's state in step with the user's Google Drive connection, team sync
 * account and Play subscription. Drive, team bridge and billing work runs in coroutines on the
 * view model scope, and the results are written back into shared UI fields such as the banner
 * message, the loading flag and the team account status. Disconnecting removes cloud projects and
 * drawings from local storage and keeps only local ones. Offline bridge authorization can hold on
 * to a project, and sharing for that project is turned on once the bridge has been linked.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.GoogleDriveSyncClient.OfflineBridgeAuthOutcome
import com.norvaza.app.data.PlayBillingManager
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.Project
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.TeamAccountStatus
import com.norvaza.app.model.UserProfile
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {
    val driveClient = GoogleDriveSyncClient(application)
    val teamBridge = TeamBridgeClient(application)
    private val playBilling = PlayBillingManager(application)

    private var pendingShareProjectAfterOfflineAuth: Project? = null

    /**
     * Leaves the user as a free offline profile with id 1 and the locally stored author name, and
     * resets every collaborator and team field.
     */
    fun disconnectGoogleDrive() {
        viewModelScope.launch {
            driveClient.disconnect()
            cloudConnected = false
            activeFolderCollaborators = emptyList()
            activeTeamProjectInfo = null
            teamAccountStatus = TeamAccountStatus()
            currentUser = UserProfile(
                id = 1,
                fullName = localStore.getLocalAuthorName(),
                subscriptionTier = SubscriptionTier.FREE_OFFLINE,
                googleDriveConnected = false
            )
            // Keep only local projects (negative ids) and local drawings (non-positive ids)
            projects = localStore.getProjects().filter { it.id < 0 }
            // The filtered lists are saved back so that cloud entries do not return the next time
            // local storage is read.
            localStore.saveProjects(projects)
            drawings = localStore.getLocalDrawings().filter { it.id <= 0 }
            localStore.saveLocalDrawings(drawings)
            // Cloud projects have positive ids and were just removed, so a selection that points
            // at one would no longer resolve.
            if (selectedProjectId != null && selectedProjectId!! > 0) {
                selectedProjectId = null
            }
            statusBannerMessage = "Disconnected from Google Drive. Your local offline drawings remain safe on device."
        }
    }

    fun refreshCloudWorkspace(silent: Boolean = false) {
        // Returns without starting any work or showing a banner when Drive is not connected.
        if (!driveClient.isConnectedFlag()) return
        viewModelScope.launch {
            refreshCloudWorkspaceWork(silent)
        }
    }

    fun refreshTeamAccountStatus() {
        if (!driveClient.isConnectedFlag()) return
        viewModelScope.launch {
            // If the fetch fails, the previous status is kept.
            teamBridge.fetchAccountStatus()
                .onSuccess { teamAccountStatus = it }
        }
    }

    fun launchTeamSubscription(activity: Activity, productId: String) {
        playBilling.launchSubscriptionPurchase(activity, productId)
    }

    fun restoreTeamSubscription() {
        playBilling.restoreActiveSubscriptions(false)
    }

    private fun onPlaySubscriptionPurchased(productId: String, purchaseToken: String) {
        if (!driveClient.isConnectedFlag()) return
        viewModelScope.launch {
            teamBridge.verifyPlaySubscription(productId, purchaseToken)
                .onSuccess {
                    // The account status is fetched again so the UI picks up the new tier after
                    // the server has verified the purchase.
                    refreshTeamAccountStatus() // Fetch new status
                    // Only that exact product id gives the Business Team label; any other id is
                    // shown as Starter Team.
                    val tierName = if (productId == "nexdraw_team_business_monthly") "Business Team" else "Starter Team"
                    statusBannerMessage = "Welcome to NexDraw $tierName! You can now share projects & invite operatives."
                }
                .onFailure { error ->
                    // Diagnostic banner for purchase verification failure
                    statusBannerMessage = "Subscription saved on Google Play; sync error: ${error.message}"
                }
        }
    }

    fun requestOfflineBridgeAccess(projectToShareAfter: Project? = null) {
        val clientId = teamAccountStatus.webClientId
        if (clientId.isNullOrBlank()) {
            // No web client id: link the bridge with a Drive access token instead
            viewModelScope.launch {
                // runCatching turns a thrown error into null, so the token link is skipped but
                // sharing below still goes ahead.
                val token = runCatching { driveClient.getValidAccessToken() }.getOrNull()
                if (!token.isNullOrBlank()) {
                    teamBridge.linkDriveBridge(accessTokenFallback = token)
                }
                if (projectToShareAfter != null) {
                    enableTeamSharingForProject(projectToShareAfter, requestOfflineAuthIfMissing = true)
                }
            }
            return
        }

        // Stored before authorization starts so that the project is still known after a consent
        // round trip; it is cleared only when linking succeeds.
        pendingShareProjectAfterOfflineAuth = projectToShareAfter

        viewModelScope.launch {
            loading = true
            loadingMessage = "Authorizing 24/7 Team Drive Sync..."
            
            // Ready carries a server auth code to link, NeedsConsent needs the user to approve
            // first, and Error gives a message to show.
            when (val authOutcome = driveClient.requestOfflineBridgeAuthorization(clientId)) {
                is OfflineBridgeAuthOutcome.Ready -> {
                    teamBridge.linkDriveBridge(authOutcome.serverAuthCode)
                        .onSuccess {
                            refreshTeamAccountStatus()
                            loading = false
                            statusBannerMessage = "24/7 Team Drive Sync enabled! Operatives can now sync anytime."
                            
                            // The pending project is cleared before sharing starts, so a later
                            // successful link does not share it again.
                            pendingShareProjectAfterOfflineAuth?.let { p ->
                                pendingShareProjectAfterOfflineAuth = null
                                enableTeamSharingForProject(p, requestOfflineAuthIfMissing = true)
                            }
                        }
                        .onFailure { error ->
                            loading = false
                            statusBannerMessage = "Could not link offline Drive sync: ${error.message}"
                        }
                }
                is OfflineBridgeAuthOutcome.NeedsConsent -> {
                    loading = false
                    // The UI is expected to launch this intent for consent; loading is turned off
                    // first so the screen is not left blocked.
                    pendingOfflineBridgeConsentIntent = authOutcome.pendingIntent
                }
                is OfflineBridgeAuthOutcome.Error -> {
                    loading = false
                    statusBannerMessage = authOutcome.message
                }
            }
        }
    }

}
