/*
 * Holds the screen state for the drawings and projects UI as Compose state, and ties together
 * local storage, PDF export, Google Drive sync, team bridging, package handling and Play billing,
 * all built from the one Application. On creation it loads projects and drawings from local
 * storage, opens the billing connection, and refreshes the cloud workspace if the Drive client
 * reports an existing connection. Drive sign-in goes through connectGoogleDrive; when consent is
 * needed, a PendingIntent is exposed for the UI to launch, and onGoogleDriveConsentResult finishes
 * the flow. Status and errors reach the UI through statusBannerMessage and the isLoading and
 * loadingMessage pair.
 */
package com.norvaza.app.ui

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.GoogleDriveSyncClient.DriveAuthOutcome
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.NexDrawPackageManager
import com.norvaza.app.data.PlayBillingManager
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DriveCollaborator
import com.norvaza.app.model.Project
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.TeamAccountStatus
import com.norvaza.app.model.TeamProjectInfo
import com.norvaza.app.model.UserProfile
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlinx.coroutines.launch

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingShareProjectAfterOfflineAuth: Project? = null

    val localStore = LocalBlueprintStore(application)
    val pdfEngine = BlueprintPdfEngine(application)
    val driveClient = GoogleDriveSyncClient(application)
    val teamBridge = TeamBridgeClient(driveClient)
    val packageManager = NexDrawPackageManager(application, localStore)
    /**
     * Messages sent through the billing manager's second callback go straight into the banner, and
     * completed subscription purchases are handed to onPlaySubscriptionPurchased.
     */
    val playBilling = PlayBillingManager(
        application,
        ::onPlaySubscriptionPurchased,
        { message ->
            statusBannerMessage = message
        }
    )

    // UI Observable State
    var currentUser by mutableStateOf(
        driveClient.getCachedUser() ?: UserProfile(
            1,
            localStore.getLocalAuthorName(),
            tier = SubscriptionTier.FREE_OFFLINE,
            isSignedInToCloud = false
        )
    )
        /**
         * Starts from the Drive client's cached user when there is one. Otherwise it builds a
         * local profile from the stored author name, on the FREE_OFFLINE tier and not signed in to
         * the cloud.
         */
        internal set

    var isCloudConnected by mutableStateOf(false)
        internal set

    val cloudBaseUrl: String = ""

    /**
     * One-shot consent request: the UI launches it, then clears it through
     * clearPendingDriveConsentIntent or by passing the result to onGoogleDriveConsentResult.
     */
    var pendingDriveConsentIntent by mutableStateOf<PendingIntent?>(null)
        private set

    var pendingOfflineBridgeConsentIntent by mutableStateOf<PendingIntent?>(null)
        private set

    var activeFolderCollaborators by mutableStateOf<List<DriveCollaborator>>(emptyList())
        private set

    var teamAccountStatus by mutableStateOf(TeamAccountStatus())
        internal set

    var activeTeamProjectInfo by mutableStateOf<TeamProjectInfo?>(null)
        private set

    var isTeamProjectLoading by mutableStateOf(false)
        private set

    var projects by mutableStateOf(listOf<Project>())
        internal set

    var drawings by mutableStateOf(listOf<DrawingRecord>())
        internal set

    /**
     * These three have public setters, so the UI writes them directly with no checks here.
     */
    var selectedProjectId by mutableStateOf<Int?>(null)
    var activeFilterTab by mutableStateOf(0)
    var searchQuery by mutableStateOf("")

    var activeEditingDrawing by mutableStateOf<DrawingRecord?>(null)
        private set

    var isLoading by mutableStateOf(false)
        internal set
    var loadingMessage by mutableStateOf("Loading...")
        internal set

    // In-UI banner message
    var statusBannerMessage by mutableStateOf<String?>(null)

    val installedVersionName: String = try {
        // Falls back to the fixed version string when the package info has no versionName or the
        // lookup throws.
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "1.1.0"
    } catch (_: Exception) {
        "1.1.0"
    }

    init {
        // Load active projects and drawings from local storage
        projects = localStore.getProjects()
        // Local data is loaded before any cloud work, so the lists already have content while a
        // sign-in or refresh is still running.
        drawings = localStore.getLocalDrawings()
        // The billing connection opened here is closed in onCleared, so the two calls stay paired
        // over the ViewModel's life.
        playBilling.startConnection()

        // Establish session if previously signed in
        if (driveClient.isConnectedFlag()) {
            refreshCloudWorkspace(true)
        }
    }

    /**
     * Both flags must be set: a cached profile marked as signed in still reads as offline once the
     * Drive client's connection flag is cleared.
     */
    fun isSignedInToCloud(): Boolean =
        currentUser.isSignedInToCloud && driveClient.isConnectedFlag()

    override fun onCleared() {
        super.onCleared()
        playBilling.endConnection()
    }

    fun dismissBanner() {
        statusBannerMessage = null
    }

    fun clearPendingDriveConsentIntent() {
        pendingDriveConsentIntent = null
    }

    fun clearPendingOfflineBridgeConsentIntent() {
        pendingOfflineBridgeConsentIntent = null
    }

    // --- Local Profile ---

    fun updateAuthorName(newName: String) {
        // The name is trimmed and a blank one becomes "Me": "  Site A  " is stored as "Site A",
        // and "   " is stored as "Me".
        val clean = newName.trim().ifBlank { "Me" }
        localStore.setLocalAuthorName(clean)
        // When signed in, the shown name comes from the Drive profile, so the new name is only
        // stored locally.
        if (!currentUser.isSignedInToCloud) {
            currentUser = currentUser.copy(name = clean)
        }
        statusBannerMessage = "Local display name updated to \"$clean\""
    }

    // --- Google Drive session ---

    fun connectGoogleDrive() {
        viewModelScope.launch {
            statusBannerMessage = null
            isLoading = true
            loadingMessage = "Connecting to Google Drive..."
            try {
                // Each outcome clears isLoading in its own branch. A successful connect also
                // overwrites the stored local author name with the Drive account name and starts a
                // non-initial workspace refresh.
                when (val outcome = driveClient.requestAuthorization()) {
                    is DriveAuthOutcome.Connected -> {
                        isLoading = false
                        currentUser = outcome.user
                        isCloudConnected = true
                        localStore.setLocalAuthorName(outcome.user.name)
                        statusBannerMessage = "Connected to Google Drive (${outcome.user.email})"
                        refreshCloudWorkspace(false)
                    }
                    is DriveAuthOutcome.NeedsConsent -> {
                        isLoading = false
                        // No banner is set here: the UI reacts to the non-null intent by launching
                        // the consent screen.
                        pendingDriveConsentIntent = outcome.pendingIntent
                    }
                    is DriveAuthOutcome.Error -> {
                        isLoading = false
                        statusBannerMessage = outcome.message
                    }
                }
            } catch (t: Throwable) {
                // Any exception from authorization lands here, so the loading overlay is always
                // removed and the exception message appears in the banner.
                isLoading = false
                statusBannerMessage = "Google Drive error: ${t.message}"
            }
        }
    }

    fun onGoogleDriveConsentResult(resultCode: Int, data: android.content.Intent?) {
        // Cleared first, whatever the result, so the same consent intent is never launched twice.
        pendingDriveConsentIntent = null
        statusBannerMessage = null
        // Only RESULT_OK with result data is processed. Any other result is reported synchronously
        // as a cancellation, with no coroutine launched.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            viewModelScope.launch {
                isLoading = true
                loadingMessage = "Completing Google Drive sign-in..."
                try {
                    when (val outcome = driveClient.handleConsentIntentResult(data)) {
                        is DriveAuthOutcome.Connected -> {
                            isLoading = false
                            currentUser = outcome.user
                            isCloudConnected = true
                            localStore.setLocalAuthorName(outcome.user.name)
                            statusBannerMessage = "Connected to Google Drive (${outcome.user.email})"
                            refreshCloudWorkspace(false)
                        }
                        is DriveAuthOutcome.NeedsConsent -> {
                            isLoading = false
                            // Another consent request can come back from the result, in which case
                            // the UI launches the new intent and the flow repeats.
                            pendingDriveConsentIntent = outcome.pendingIntent
                        }
                        is DriveAuthOutcome.Error -> {
                            isLoading = false
                            statusBannerMessage = outcome.message
                        }
                    }
                } catch (t: Throwable) {
                    isLoading = false
                    statusBannerMessage = "Google Drive sign-in error: ${t.message}"
                }
            }
        } else {
            isLoading = false
            statusBannerMessage = "Google Drive sign-in cancelled."
        }
    }

}
