/*
 * Holds the screen state for the drawings and projects UI as Compose state, and ties together
 * local storage, PDF export, Google Drive sync, team bridging, package handling and Play billing,
 * all built from the one Application. On creation it loads projects and drawings from local
 * storage, opens the billing connection, and refreshes the cloud workspace if the Drive client
 * reports an existing connection. Drive sign-in goes through connectGoogleDrive; when consent is
 * needed, a PendingIntent is exposed for the UI to launch, and onGoogleDriveConsentResult finishes
 * the flow. Status and errors reach the UI through statusBannerMessage and the isLoading and
 * loadingMessage pair.
 *
 * Keeps the drawing screen's state in step with the user's Google Drive connection, team sync
 * account and Play subscription. Drive, team bridge and billing work runs in coroutines on the
 * view model scope, and the results are written back into shared UI fields such as the banner
 * message, the loading flag and the team account status. Disconnecting removes cloud projects and
 * drawings from local storage and keeps only local ones. Offline bridge authorization can hold on
 * to a project, and sharing for that project is turned on once the bridge has been linked.
 *
 * Drives team sharing of drawing projects: it gets offline Drive consent and links it to the team
 * bridge, shares a project to get an invite code, invites members, flips their roles and loads the
 * team roster. Each network step runs in viewModelScope. Where a loading flag is set first, every
 * outcome branch clears it, and results go to banner messages and team state. A share that is
 * waiting on offline access is held in pendingShareProjectAfterOfflineAuth, and
 * onOfflineBridgeConsentResult resumes it once linking succeeds. Every project action needs
 * project.cloudProjectId and returns silently when it is null.
 *
 * Connects the UI to local folder storage, Google Drive projects, team membership and .nexdraw
 * export, reporting progress through the loading flag and message and every outcome through
 * statusBannerMessage.
 *
 * Coordinates opening, downloading, uploading, renaming and moving drawings between on-device
 * files, Google Drive folders and shared team bridge projects. Each path checks the drawing's
 * local file and cloud identifiers, then either updates the UI state at once or starts a
 * viewModelScope coroutine. That coroutine brackets the network work with the loading flag and
 * reports the outcome through the status banner. Successful downloads and uploads write the new
 * record to LocalBlueprintStore before replacing it in state, so the stored copy and the shown
 * copy match.
 *
 * Drives deletion and import of drawings, coordinating a local store, a PDF engine, a Drive
 * client, a team bridge client and a package importer from coroutines in viewModelScope. Each
 * operation turns loading on with a message, does its store, merge or upload work, then updates
 * the drawing list, clears loading and shows a banner. Imports try three routes in order: a single
 * .nexdraw package, a single file copied to the phone, or several files merged into one PDF. A
 * local import is then uploaded when the target project is an editable cloud project, and its
 * record is upgraded with the cloud ids.
 *
 * Keeps the in-memory drawing list and the open editor's drawing in step with the local store, and
 * pushes locally held photos to either a team bridge project or a Drive project folder. New sheets
 * and scale edits are written through the local store first, then reflected in `drawings` and
 * `activeEditingDrawing`. Every photo upload needs the Drive connection flag set, even uploads
 * that go through the bridge.
 *
 * Saves a drawing's annotations in two phases. First it writes the serialized pages to the local
 * store and UI state. Then, for a cloud-backed drawing with a resolvable target and a connected
 * drive, it pulls the latest cloud copy, three-way merges it with the local pages against the last
 * agreed base, and uploads the result. The target is the team bridge when a bridge project id
 * resolves, otherwise the user's own Drive folder. If the upload fails, the drawing stays saved
 * locally as modified offline.
 *
 * Keeps the drawing list state for the UI and creates renamed copies of drawings. The copy flow
 * shows a loading message, builds the new record on the IO dispatcher from the source record, the
 * rendered bitmap and the per-page annotations, then prepends it to the list, makes it the active
 * drawing, clears loading and posts a banner.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.data.GoogleDriveSyncClient.DriveAuthOutcome
import com.norvaza.app.data.GoogleDriveSyncClient.OfflineBridgeAuthOutcome
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.data.NexDrawPackageManager
import com.norvaza.app.data.PlayBillingManager
import com.norvaza.app.data.TeamBridgeClient
import com.norvaza.app.data.deleteDriveDrawingFiles
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.BridgeMember
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DriveCollaborator
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.TeamAccountStatus
import com.norvaza.app.model.TeamProjectInfo
import com.norvaza.app.model.UserProfile
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    // Project to share once offline Drive access has been granted.
    private var pendingShareProjectAfterOfflineAuth: Project? = null

    /**
     * Local persistence; every cloud fetch is merged through it, and each drawing updated by an
     * upload or merge is written back to it before the in-memory list is patched.
     */
    val localStore = LocalBlueprintStore(application)
    val pdfEngine = BlueprintPdfEngine(application)
    /**
     * Google Drive client; its isConnectedFlag gates the whole sync, and it supplies workspace
     * snapshots, folder creation, blueprint uploads and annotation reads and writes.
     */
    val driveClient = GoogleDriveSyncClient(application)
    /**
     * Team client used for account status, shared projects and drawings, and annotation reads and
     * writes for any drawing that resolves to a bridge project id.
     */
    val teamBridge = TeamBridgeClient(driveClient)
    /**
     * Shares localStore with this view model, so packages it imports land in the same store that
     * hydration later writes to.
     */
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

    /**
     * Leaves the user as a free offline profile with id 1 and the locally stored author name, and
     * resets every collaborator and team field.
     */
    fun disconnectGoogleDrive() {
        viewModelScope.launch {
            driveClient.disconnect()
            isCloudConnected = false
            activeFolderCollaborators = emptyList()
            activeTeamProjectInfo = null
            teamAccountStatus = TeamAccountStatus()
            currentUser = UserProfile(
                id = 1,
                name = localStore.getLocalAuthorName(),
                tier = SubscriptionTier.FREE_OFFLINE,
                isSignedInToCloud = false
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
                    teamBridge.linkDriveBridge(fallbackAccessToken = token)
                }
                if (projectToShareAfter != null) {
                    enableTeamSharingForProject(projectToShareAfter, skipOfflinePrompt = true)
                }
            }
            return
        }

        // Stored before authorization starts so that the project is still known after a consent
        // round trip; it is cleared only when linking succeeds.
        pendingShareProjectAfterOfflineAuth = projectToShareAfter

        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Authorizing 24/7 Team Drive Sync..."
            
            // Ready carries a server auth code to link, NeedsConsent needs the user to approve
            // first, and Error gives a message to show.
            when (val authOutcome = driveClient.requestOfflineBridgeAuthorization(clientId)) {
                is OfflineBridgeAuthOutcome.Ready -> {
                    teamBridge.linkDriveBridge(authOutcome.serverAuthCode)
                        .onSuccess {
                            refreshTeamAccountStatus()
                            isLoading = false
                            statusBannerMessage = "24/7 Team Drive Sync enabled! Operatives can now sync anytime."
                            
                            // The pending project is cleared before sharing starts, so a later
                            // successful link does not share it again.
                            pendingShareProjectAfterOfflineAuth?.let { p ->
                                pendingShareProjectAfterOfflineAuth = null
                                enableTeamSharingForProject(p, skipOfflinePrompt = true)
                            }
                        }
                        .onFailure { error ->
                            isLoading = false
                            statusBannerMessage = "Could not link offline Drive sync: ${error.message}"
                        }
                }
                is OfflineBridgeAuthOutcome.NeedsConsent -> {
                    isLoading = false
                    // The UI is expected to launch this intent for consent; loading is turned off
                    // first so the screen is not left blocked.
                    pendingOfflineBridgeConsentIntent = authOutcome.pendingIntent
                }
                is OfflineBridgeAuthOutcome.Error -> {
                    isLoading = false
                    statusBannerMessage = authOutcome.message
                }
            }
        }
    }

    /**
     * The stored consent intent is cleared first on every result. Only RESULT_OK with non-null
     * data continues, and any other result drops the held project.
     */
    fun onOfflineBridgeConsentResult(resultCode: Int, data: Intent?) {
        pendingOfflineBridgeConsentIntent = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            viewModelScope.launch {
                isLoading = true
                loadingMessage = "Completing Team Drive Sync setup..."
                // Three outcomes: Ready carries a server auth code for the bridge to link.
                // NeedsConsent stores a new intent for another consent round and keeps the held
                // project. Error shows its message.
                when (val outcome = driveClient.handleOfflineBridgeConsentResult(data)) {
                    is OfflineBridgeAuthOutcome.Ready -> {
                        teamBridge.linkDriveBridge(outcome.serverAuthCode)
                            .onSuccess {
                                refreshTeamAccountStatus()
                                isLoading = false
                                statusBannerMessage = "24/7 Team Drive Sync enabled!"
                                // The held project is read and cleared before sharing.
                                // skipOfflinePrompt = true stops enableTeamSharingForProject from
                                // asking for offline access again.
                                val pending = pendingShareProjectAfterOfflineAuth
                                if (pending != null) {
                                    pendingShareProjectAfterOfflineAuth = null
                                    enableTeamSharingForProject(pending, skipOfflinePrompt = true)
                                }
                            }.onFailure { error ->
                                isLoading = false
                                statusBannerMessage = "Could not link offline Drive sync: ${error.message}"
                            }
                    }
                    is OfflineBridgeAuthOutcome.NeedsConsent -> {
                        isLoading = false
                        pendingOfflineBridgeConsentIntent = outcome.pendingIntent
                    }
                    is OfflineBridgeAuthOutcome.Error -> {
                        isLoading = false
                        statusBannerMessage = outcome.message
                    }
                }
            }
        } else {
            // Dropping the held project here means a later successful consent shares nothing.
            pendingShareProjectAfterOfflineAuth = null
            statusBannerMessage = "Offline Team Drive Sync authorization cancelled."
        }
    }

    fun loadProjectTeam(project: Project) {
        // The shown roster is cleared first. Account status and then the roster are fetched in
        // order, and a failed status fetch is ignored so the roster still loads. The team-loading
        // flag is cleared after both calls, whatever their outcome.
        val folderId = project.cloudProjectId ?: return
        activeTeamProjectInfo = null
        isTeamProjectLoading = true
        viewModelScope.launch {
            teamBridge.fetchAccountStatus()
                .onSuccess { status -> teamAccountStatus = status }
            teamBridge.getProjectTeam(folderId)
                .onSuccess { info -> activeTeamProjectInfo = info }
                .onFailure { error ->
                    statusBannerMessage = "Could not load team roster: ${error.message}"
                }
            isTeamProjectLoading = false
        }
    }

    /**
     * Clears the roster and collaborator list locally without any network call.
     */
    fun clearProjectTeam() {
        activeTeamProjectInfo = null
        activeFolderCollaborators = emptyList()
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
            isLoading = true
            loadingMessage = "Generating Team Invite Code for \"${project.name}\"..."
            teamBridge.shareProject(folderId, project.name, defaultJoinRole)
                .onSuccess { info ->
                    isLoading = false
                    activeTeamProjectInfo = info
                    // Only usedSeats is taken from the response, and copy keeps every other
                    // account field as it was.
                    teamAccountStatus = teamAccountStatus.copy(usedSeats = info.usedSeats)
                    statusBannerMessage =
                        "Team sharing active! Invite code: ${info.inviteCode}"
                }.onFailure { error ->
                    isLoading = false
                    statusBannerMessage = error.message ?: "Could not enable team sharing"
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
            statusBannerMessage = "Please enter a valid Google email address."
            return
        }
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Inviting $cleanEmail (${role.uppercase()})..."
            teamBridge.inviteMember(folderId, project.name, cleanEmail, role)
                .onSuccess { info ->
                    isLoading = false
                    activeTeamProjectInfo = info
                    teamAccountStatus = teamAccountStatus.copy(usedSeats = info.usedSeats)
                    statusBannerMessage =
                        "Invited $cleanEmail as ${role.uppercase()}! " +
                            "They can open NexDraw free & tap Sync."
                    // onDone runs only after a successful invite, never on failure.
                    onDone()
                }.onFailure { error ->
                    isLoading = false
                    statusBannerMessage = error.message ?: "Invite failed"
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
                    statusBannerMessage = "Updated ${member.email} to ${nextRole.uppercase()}"
                }.onFailure { error ->
                    statusBannerMessage = "Could not update role: ${error.message}"
                }
        }
    }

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
                    teamAccountStatus = teamAccountStatus.copy(usedSeats = used)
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
            isLoading = true
            loadingMessage = "Joining team project..."
            val result = teamBridge.joinByCode(inviteCode)
            // The loading flag is cleared before the result is inspected, so it resets on both
            // success and failure.
            isLoading = false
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
            isLoading = true
            loadingMessage = "Creating Google Drive folder \"$name\"..."
            // Drive creation runs inside the coroutine; the loading message shows until the call
            // returns.
            val result = driveClient.createDriveProject(name, description)
            isLoading = false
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
            isLoading = true
            loadingMessage = "Packaging \"${drawing.name}.nexdraw\"..."
            // Null livePages or liveScale are passed through as they are; per the doc comment, the
            // stored pages and scale are then used.
            val result = packageManager.exportToUri(drawing, livePages, liveScale, destUri)
            isLoading = false
            result
                .onSuccess {
                    statusBannerMessage = "Saved \"${drawing.name}.nexdraw\" — editable on any device or cloud!"
                }
                .onFailure {
                    statusBannerMessage = "Export failed: ${it.message}"
                }
        }
    }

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
                fallbackAuthorName = currentUser.name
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
                    activeEditingDrawing = record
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
        if (!driveClient.isConnectedFlag()) return drawing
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
        val baseDir = localStore.photosDir.canonicalFile
        val candidate = File(localStore.photosDir, "gd_${fileId}.jpg")
        // A candidate whose canonical path leaves the photos directory, such as an id containing
        // "../", yields null instead of a file.
        return if (candidate.canonicalFile.toPath().startsWith(baseDir.toPath())) candidate else null
    }

    fun openDrawingInEditor(drawing: DrawingRecord) {
        val file = drawing.localFilePath?.let { File(it) }
        if (file != null && file.exists()) {
            // A null annotationsData makes the safe call yield null, and null == true is false, so
            // such drawings open directly.
            if (drawing.isCloudBacked && driveClient.isConnectedFlag() && drawing.annotationsData?.contains("gdrive://") == true) {
                viewModelScope.launch {
                    isLoading = true
                    loadingMessage = "Loading synced Drive photos..."
                    val hydrated = hydrateDrivePhotosLocally(drawing)
                    isLoading = false
                    activeEditingDrawing = hydrated
                }
                // Without this return, the editor would also open at once with the unhydrated
                // drawing.
                return
            }
            activeEditingDrawing = drawing
        } else if (drawing.id > 0 && !drawing.driveFileId.isNullOrBlank() && driveClient.isConnectedFlag()) {
            downloadCloudDrawingToDevice(drawing, openAfterDownload = true)
        } else {
            statusBannerMessage = "Local file for \"${drawing.name}\" not found on device."
        }
    }

    fun downloadCloudDrawingToDevice(drawing: DrawingRecord, openAfterDownload: Boolean = false) {
        // Without a Drive file id, nothing happens and no banner is shown.
        val driveFileId = drawing.driveFileId ?: return
        val bridgeProjectId = drawing.bridgeProjectId
        viewModelScope.launch {
            isLoading = true
            loadingMessage =
                if (bridgeProjectId != null) "Downloading shared team drawing \"${drawing.name}\"..."
                else "Downloading \"${drawing.name}\" from Google Drive..."
            // The extension falls back to "pdf" when the original path has no dot, and is
            // lowercased, so "Plan.PDF" gives "pdf".
            val extension = drawing.originalPath.substringAfterLast('.', "pdf").lowercase()
            // For bridge project 7 and file id "abc", this names the file bridge_7_abc.pdf.
            // Without a bridge project it becomes gdrive_abc.pdf.
            val outFile = File(
                localStore.blueprintsDir,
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
                    baseCloudAnnotationsData = drawing.annotationsData
                )
                // Hydrate any offline gdrive:// photo placeholders embedded inside annotationsData JSON
                val finalUpdated = hydrateDrivePhotosLocally(updated)
                // The record is persisted before the in-memory list is updated.
                localStore.upsertLocalDrawing(finalUpdated)
                replaceDrawingInState(finalUpdated)
                isLoading = false
                statusBannerMessage = "Saved \"${finalUpdated.name}\" on device for offline editing"
                if (openAfterDownload) {
                    activeEditingDrawing = finalUpdated
                }
            }.onFailure { err ->
                isLoading = false
                statusBannerMessage = "Download failed: ${err.message}"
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
            statusBannerMessage = "Local file missing on device."
            return
        }
        if (targetCloudProject.bridgeProjectId == null && targetFolderId.isNullOrBlank()) {
            statusBannerMessage = "Target Google Drive folder ID missing."
            return
        }
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Uploading \"${drawing.name}\" to ${targetCloudProject.name}..."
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
                    title = drawing.name,
                    file = file,
                    annotationsJson = updatedAnnotationsJson,
                    scaleRatio = drawing.scaleRatio
                )
            } else {
                driveClient.uploadBlueprintToFolder(
                    folderId = targetFolderId!!,
                    title = drawing.name,
                    file = file,
                    annotationsJson = updatedAnnotationsJson,
                    scaleRatio = drawing.scaleRatio,
                    authorName = currentUser.name
                )
            }

            // The loading flag is cleared before the result is inspected, so both outcomes end
            // with it off.
            isLoading = false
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
                    baseCloudAnnotationsData = updatedAnnotationsJson,
                    driveFileId = uploadedId,
                    driveAnnotationsFileId = annotId,
                    driveFolderId = targetFolderId,
                    bridgeProjectId = bridgeProjectId
                )
                localStore.upsertLocalDrawing(cloudReadyDrawing)
                replaceDrawingInState(cloudReadyDrawing)
                statusBannerMessage = "Uploaded \"${drawing.name}\" to ${targetCloudProject.name}!"
                // Runs only after the local store and state hold the cloud-ready record.
                refreshCloudWorkspace(true)
            }.onFailure { uploadErr: Throwable ->
                statusBannerMessage = "Upload failed: ${uploadErr.message}"
            }
        }
    }

    fun closeDrawingEditor() {
        activeEditingDrawing = null
    }

    fun renameDrawing(drawing: DrawingRecord, newName: String) {
        // A null from the store ends the call silently, with no state change or banner.
        val updated = localStore.renameDrawing(drawing.localId, newName) ?: return
        replaceDrawingInState(updated)
        // If the renamed drawing is open, the editor receives the updated record too, so its name
        // doesn't go stale.
        if (activeEditingDrawing?.localId == updated.localId) {
            activeEditingDrawing = updated
        }
        statusBannerMessage = "Renamed drawing to \"${updated.name}\""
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
            activeEditingDrawing = updated
        }
        statusBannerMessage = "Moved \"${updated.name}\" to ${targetProject.name}"
    }

    fun deleteDrawing(drawing: DrawingRecord) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Deleting \"${drawing.name}\"..."

            // Delete local file and metadata
            localStore.deleteLocalDrawing(drawing)

            // Delete from cloud
            val cloudError = if (drawing.isCloudBacked && drawing.bridgeProjectId == null && driveClient.isConnectedFlag() && drawing.canEdit) {
                driveClient.deleteDriveDrawingFiles(drawing.driveFileId, drawing.driveAnnotationsFileId).exceptionOrNull()
            } else null

            // Update UI
            drawings = drawings.filterNot { (drawing.id > 0 && it.id == drawing.id) || (it.localId == drawing.localId) }
            // Closes the editor if it was showing the drawing that was just removed.
            if (activeEditingDrawing?.localId == drawing.localId) {
                activeEditingDrawing = null
            }
            isLoading = false
            statusBannerMessage = "Deleted \"${drawing.name}\"" +
                (cloudError?.let { " on this device; Google Drive delete failed: ${it.message}" } ?: "")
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
            isLoading = true
            // If no project has the requested id, the first project in the list is used.
            val targetProject = projects.find { it.id == targetProjectId } ?: projects.first()
            val userName = currentUser.name

            // 1. IDENTIFY IF IT IS A .NEXDRAW EDITABLE PROJECT PACKAGING EXPORT
            if (uris.size == 1 && packageManager.isNexDrawArchive(uris.first())) {
                loadingMessage = "Importing .nexdraw project..."
                val nxRes = packageManager.importFromUri(uris.first(), targetProject.id, targetProject.name, userName)
                isLoading = false

                nxRes.onSuccess { rec ->
                    // Optional: Rename the imported drawing if the user typed a custom name
                    val finalRec = if (customName.isNotBlank()) {
                        // A null result from the rename keeps the imported record under its
                        // original name.
                        localStore.renameDrawing(rec.localId, customName) ?: rec
                    } else rec

                    // Any entry with the same localId is removed first, so re-importing a package
                    // does not show it twice.
                    drawings = listOf(finalRec) + drawings.filter { it.localId != finalRec.localId }
                    statusBannerMessage = "Imported editable drawing \"${finalRec.name}\"!"

                    if (openAfterImport) activeEditingDrawing = finalRec
                }.onFailure { e ->
                    statusBannerMessage = "Import failed: ${e.message}"
                }
                // Stops here so the PDF import and upload steps do not run for a package.
                return@launch
            }

            // 2. REGULAR MULTI-PAGE PDF OR SINGLE PDF IMPORT
            val importRes = if (uris.size == 1) {
                loadingMessage = "Importing drawing..."
                localStore.importLocalUriToPhone(
                    uri = uris.first(),
                    customDrawingName = customName,
                    projectId = targetProject.id,
                    projectName = targetProject.name,
                    authorName = userName
                )
            } else {
                loadingMessage = "Combining ${uris.size} files into multi-page PDF..."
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
                        originalPath = outFile.name,
                        updatedBy = currentUser.id,
                        updatedByName = userName,
                        updatedAt = timeStamp,
                        localFilePath = outFile.absolutePath,
                        syncState = StorageSyncState.LOCAL_ONLY
                    ).also { localStore.upsertLocalDrawing(it) }
                }
            }

            importRes.onSuccess { rec ->
                drawings = listOf(rec) + drawings
                val folderId = targetProject.cloudProjectId
                val bridgeProjectId = targetProject.bridgeProjectId
                // A project counts as cloud only if it is editable and has either a bridge id or a
                // non-blank Drive folder id.
                val isCloudProject = targetProject.isCloudProject && targetProject.canEdit && (bridgeProjectId != null || !folderId.isNullOrBlank())

                if (isCloudProject && driveClient.isConnectedFlag() && rec.localFilePath != null) {
                    loadingMessage = "Uploading \"${rec.name}\" to ${targetProject.name}..."
                    // A bridge project wins over a Drive folder when both ids are present.
                    val uploadRes = if (bridgeProjectId != null) {
                        teamBridge.uploadBridgeBlueprint(bridgeProjectId, rec.name, File(rec.localFilePath))
                    } else {
                        // folderId is non-null here, because isCloudProject with no bridge id
                        // requires a non-blank folder id.
                        driveClient.uploadBlueprintToFolder(folderId!!, rec.name, File(rec.localFilePath), authorName = currentUser.name)
                    }
                    isLoading = false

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
                            driveFolderId = folderId,
                            bridgeProjectId = bridgeProjectId
                        )
                        // The upgraded record keeps the same localId and is stored locally before
                        // it replaces the temporary entry in state.
                        localStore.upsertLocalDrawing(mergedUploaded)
                        replaceDrawingInState(mergedUploaded)
                        statusBannerMessage = "Saved on device & uploaded \"${rec.name}\" to ${targetProject.name}!"
                        if (openAfterImport) activeEditingDrawing = mergedUploaded
                    }
                    // After a failed upload the record stays LOCAL_ONLY with its negative id, and
                    // the local copy is what gets opened.
                    uploadRes.onFailure { e ->
                        statusBannerMessage = "Saved locally (upload failed: ${e.message})"
                        if (openAfterImport) activeEditingDrawing = rec
                    }
                } else {
                    // Reached for non-cloud projects, a disconnected Drive client, or a record
                    // with no local file path.
                    isLoading = false
                    statusBannerMessage = "Added \"${rec.name}\" to ${targetProject.name}"
                    if (openAfterImport) activeEditingDrawing = rec
                }
            }

            // Covers a failed copy or merge; a package import failure is handled separately above.
            importRes.onFailure { e ->
                isLoading = false
                statusBannerMessage = "Import failed: ${e.message}"
            }
        }
    }

    fun createBlankGridBlueprint(name: String, targetProjectId: Int, openImmediately: Boolean) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Creating blank drafting sheet..."
            // An unknown target id falls back to the first project in `projects` rather than
            // failing.
            val targetProject = projects.firstOrNull { it.id == targetProjectId } ?: projects.first()
            // A blank or whitespace-only name becomes "Site Sketch " plus the day, abbreviated
            // month and hour:minute.
            val cleanName = name.trim().ifBlank { "Site Sketch ${SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date())}" }
            // The sheet is built on the IO dispatcher, and the state updates after it run back in
            // the launching coroutine.
            val created = withContext(Dispatchers.IO) { createBlankGridRecord(targetProject, cleanName) }
            // Prepending puts the new sheet at the head of the list.
            drawings = listOf(created) + drawings
            isLoading = false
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
            updatedBy = currentUser.id,
            updatedByName = currentUser.name,
            updatedAt = nowStr,
            syncState = if (drawing.isCloudBacked) StorageSyncState.MODIFIED_OFFLINE else drawing.syncState,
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
            isLoading = true
            loadingMessage = "Saving drawing..."
            val annotationsJson = AnnotationsEnvelope.serialize(allPagesMap)
            // The timestamp has minute resolution, so two saves in the same minute carry the same
            // updatedAt.
            val currentDate = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())

            // Phase 1: stamp the offline payload + explicit active user
            val updatedLocally = drawing.copy(
                scaleRatio = scaleRatio,
                annotationsData = annotationsJson,
                updatedBy = currentUser.id,
                updatedByName = currentUser.name,
                updatedAt = currentDate,
                // Already-cloud-backed drawings become MODIFIED_OFFLINE until the upload succeeds;
                // other drawings stay LOCAL_ONLY.
                syncState = if (drawing.isCloudBacked) StorageSyncState.MODIFIED_OFFLINE else StorageSyncState.LOCAL_ONLY
            )
            // The local write happens before any network call, so the edit survives a skipped or
            // failed upload.
            localStore.upsertLocalDrawing(updatedLocally)
            replaceDrawingInState(updatedLocally)
            activeEditingDrawing = updatedLocally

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
                uploadPendingOfflinePhotos(folderId, allPagesMap.toMutableMap(), bridgeId)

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
                        bridgeProjectId = bridgeId,
                        drawingName = drawing.name,
                        existingAnnFileId = drawing.driveAnnotationsFileId,
                        annotationsJson = mergedJson,
                        scaleRatio = mergedScale
                    )
                } else {
                    // rootIdForSaving is non-null here because the flow passes null only when
                    // bridgeId is set, and phase 2 requires a non-blank folderId otherwise.
                    driveClient.saveAnnotationPayload(
                        folderId = rootIdForSaving!!,
                        drawingName = drawing.name,
                        existingAnnFileId = drawing.driveAnnotationsFileId,
                        annotationsJson = mergedJson,
                        scaleRatio = mergedScale,
                        authorName = currentUser.name
                    )
                }

                // Loading is cleared before either outcome is reported.
                isLoading = false

                if (syncResult.isSuccess) {
                    val actualAnnotationsFileId = syncResult.getOrNull()
                    isCloudConnected = true
                    // The merged JSON becomes both the working annotations and the base for the
                    // next three-way merge. The file id returned by the upload replaces the old
                    // one.
                    val syncedDrawing = updatedLocally.copy(
                        scaleRatio = mergedScale,
                        annotationsData = mergedJson,
                        syncState = StorageSyncState.SYNCED_CLOUD,
                        // The merged result is now the agreed shared base.
                        baseCloudAnnotationsData = mergedJson,
                        driveAnnotationsFileId = actualAnnotationsFileId,
                        driveFolderId = folderId,
                        bridgeProjectId = bridgeId
                    )
                    localStore.upsertLocalDrawing(syncedDrawing)
                    replaceDrawingInState(syncedDrawing)
                    activeEditingDrawing = syncedDrawing

                    val isBridge = bridgeId != null
                    statusBannerMessage =
                        if (mergedCount > 0) "Synced to team Drive & merged $mergedCount teammate update(s)!"
                        else if (isBridge) "Saved & synced straight to Manager's Google Drive!"
                        else "Saved on device & synced to your Google Drive!"
                }
                // On failure the drawing keeps its phase 1 state, MODIFIED_OFFLINE, and only the
                // connection flag and banner change.
                syncResult.exceptionOrNull()?.let { error ->
                    isCloudConnected = false
                    statusBannerMessage = "Saved offline on device (tap Sync when online: ${error.message})"
                }
            }

            // Phase 2: sync to the cloud when the drawing is cloud-backed and the drive is connected
            if (drawing.isCloudBacked && (bridgeId != null || !folderId.isNullOrBlank()) && driveClient.isConnectedFlag()) {
                // Viewers keep the local save but never fetch, merge or upload.
                if (!drawing.canEdit) {
                    isLoading = false
                    statusBannerMessage = "Saved locally only — your role on this shared project is Viewer."
                } else {
                    loadingMessage = if (bridgeId != null) "Syncing changes to Manager's Google Drive..." else "Syncing annotations to your Google Drive..."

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
                isLoading = false
                statusBannerMessage = "Saved \"${drawing.name}\" on device!"
            }
        }
    }

    // Uploads local-only drawings and merges offline edits into Drive or team projects, then refreshes the state.
    fun syncAllOfflineEditsToCloud() {
        // Returns before any coroutine starts, so the loading state is never touched when Drive is
        // disconnected.
        if (!driveClient.isConnectedFlag()) {
            statusBannerMessage = "Connect Google Drive first to sync."
            return
        }
        // The finally block clears loading on every exit, including the early return@launch when
        // both workspace fetches fail.
        viewModelScope.launch {
            isLoading = true
            statusBannerMessage = null
            // uploadedLocalCount and synced count only successful saves, and teamMergedEdits adds
            // merge conflicts only for those saves.
            var uploadedLocalCount = 0
            var synced = 0
            var teamMergedEdits = 0
            // Keeps only the first failure message, because every later assignment checks for null
            // first.
            var lastError: String? = null
            try {
                loadingMessage = "Checking Google Drive & shared team projects..."
                val snapshotResult = driveClient.fetchWorkspace()
                val accountResult = teamBridge.fetchAccountStatus()
                // A failed account-status call is ignored and leaves the current team status
                // unchanged.
                accountResult.getOrNull()?.let { teamAccountStatus = it }
                val bridgeResult = teamBridge.fetchSharedWorkspace()
                val bridgeProjects = bridgeResult.getOrNull()?.first.orEmpty()
                val bridgeDrawings = bridgeResult.getOrNull()?.second.orEmpty()

                // Sync aborts only when both sources fail; if one succeeds, the other contributes
                // empty lists and the run continues.
                if (snapshotResult.isFailure && bridgeResult.isFailure) {
                    isCloudConnected = false
                    statusBannerMessage = "Google Drive sync issue: ${snapshotResult.exceptionOrNull()?.message ?: "Could not reach Google Drive"}"
                    return@launch
                }

                val snapshot = snapshotResult.getOrNull()
                val driveProjects = snapshot?.projects.orEmpty()
                val driveDrawings = snapshot?.drawings.orEmpty()
                snapshot?.user?.let { currentUser = it }
                isCloudConnected = true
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
                        loadingMessage = "Creating Google Drive folder \"$targetProjName\"..."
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
                    
                    loadingMessage = "Uploading \"${dw.name}\" to Google Drive (${idx + 1}/${localOnlyDrawings.size})..."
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
                    loadingMessage = "Merging & syncing \"${dw.name}\" (${idx + 1}/${modified.size})..."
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
                        isCloudConnected = true
                        fs?.user?.let { currentUser = it }
                        projects = localStore.mergeCloudAndLocalProjects((fs?.projects.orEmpty() + fb?.first.orEmpty()))
                        drawings = localStore.mergeCloudAndLocalDrawings((fs?.drawings.orEmpty() + fb?.second.orEmpty()))
                    }
                }
                val drDrive = drawings.count { it.isCloudBacked }
                val pjDrive = projects.count { it.isCloudProject }
                // Messages are chosen in order of priority. For example, with 2 uploads, 0 syncs
                // and a recorded error, the upload message is shown and the error is hidden.
                statusBannerMessage = when {
                    uploadedLocalCount > 0 && synced > 0 -> "Uploaded $uploadedLocalCount local drawing(s) & synced $synced edit(s) to Google Drive!"
                    uploadedLocalCount > 0 -> "Uploaded $uploadedLocalCount drawing(s) to your Google Drive /NexDraw folder!"
                    synced > 0 -> "Synced $synced edit(s) to Google Drive (merged $teamMergedEdits team update(s))!"
                    lastError != null -> "Google Drive sync issue: $lastError"
                    else -> "Up to date — $pjDrive Drive project(s) & $drDrive drawing(s)"
                }
            } catch (throwable: Throwable) {
                // Any exception thrown by a client or store call ends the run here, and loading is
                // still cleared by the finally block.
                statusBannerMessage = "Google Drive sync error: ${throwable.message}"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Save a copy of an existing drawing under a new name.
     */
    fun saveAsNewDrawingCopy(
        sourceDrawing: DrawingRecord,
        newName: String,
        bakedBitmap: Bitmap,
        allPagesMap: Map<Int, PageAnnotations>,
        scaleRatio: Double?
    ) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Saving copy \"$newName\"..."
            // Building the record runs on Dispatchers.IO, and the coroutine then resumes on
            // viewModelScope's main dispatcher, so the state updates below happen on the main
            // thread.
            val newRecord = withContext(Dispatchers.IO) {
                saveAsNewDrawingRecord(
                    allPagesMap = allPagesMap,
                    sourceDrawing = sourceDrawing,
                    newName = newName,
                    scaleRatio = scaleRatio,
                    bakedBitmap = bakedBitmap
                )
            }

            // Add the copy at the beginning of the current drawings state list
            drawings = listOf(newRecord) + drawings

            // Switch editing context to the copied version immediately
            activeEditingDrawing = newRecord
            isLoading = false
            statusBannerMessage = "Saved \"$newName\" as new drawing copy!"
        }
    }

    private fun replaceDrawingInState(updated: DrawingRecord) {
        // A record matches if its id equals the updated one and that id is positive, or if their
        // localId values are equal. For example, an updated record with id 0 and localId "a"
        // replaces only entries whose localId is "a". Every matching entry is replaced, and list
        // order is kept.
        drawings = drawings.map { if ((updated.id > 0 && it.id == updated.id) || it.localId == updated.localId) updated else it }
    }
}
