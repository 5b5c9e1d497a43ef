/*
 * Connects the app to a user's Google Drive account through Google Identity authorization and
 * keeps the resulting connection state. The request methods ask for Drive-file, email and profile
 * scopes. When Google needs consent, the caller gets a PendingIntent, launches it, and passes the
 * returned Intent to the matching handle method. A successful online flow keeps the access token
 * in memory and saves the user's name and email in private SharedPreferences, which getCachedUser
 * reads back later; disconnect wipes both. A shared OkHttpClient with IPv4-first DNS and fixed
 * timeouts is built for the HTTP calls.
 */
package com.norvaza.app.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DriveCollaborator
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.UserProfile
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Token state lives only in this instance, while connection state lives in the shared preferences
 * file, so a new instance sees the saved user but no access token.
 */
class GoogleDriveSyncClient(internal val context: Context) {

    /**
     * Volatile because the auth handlers write these fields on Dispatchers.IO threads and other
     * threads may read them.
     */
    @Volatile private var cachedAccessToken: String? = null
    @Volatile private var tokenAcquiredAtMs: Long = 0
    @Volatile private var verifiedRootFolderId: String? = null

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal val gson = Gson()

    // Resolves hosts through the system DNS, putting IPv4 addresses first.
    private val ipv4FirstDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // partition keeps the original order within each group, so a lookup returning v6a,
            // v4a, v6b, v4b yields v4a, v4b, v6a, v6b.
            val (ipv4, others) = Dns.SYSTEM.lookup(hostname).partition { it is Inet4Address }
            return ipv4 + others
        }
    }

    /**
     * Each connect may take up to 8 s and each read up to 30 s, but callTimeout caps the whole
     * call, including retries and redirects, at 90 s.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4FirstDns)
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .callTimeout(90L, TimeUnit.SECONDS)
        .pingInterval(20L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun isConnectedFlag(): Boolean = prefs.getBoolean(KEY_CONNECTED, false)

    fun getCachedUser(): UserProfile? {
        // Both the connected flag and a stored email are required; without either, there is no
        // cached user.
        if (!isConnectedFlag()) return null
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        // A missing or blank stored name falls back to the part of the email before the '@'.
        val name = prefs.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }
            ?: email.substringBefore('@')
        // Deriving the id from the email gives the same account the same id on every run, because
        // String.hashCode is deterministic.
        return UserProfile(stablePositiveId(email), name, email, SubscriptionTier.PRO_CLOUD, false, true)
    }

    private fun saveCachedUser(name: String, email: String) {
        prefs.edit()
            .putBoolean(KEY_CONNECTED, true)
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .apply()
    }

    fun disconnect() {
        cachedAccessToken = null
        tokenAcquiredAtMs = 0
        verifiedRootFolderId = null
        // clear removes every key in this preferences file, and apply writes it to disk
        // asynchronously.
        prefs.edit().clear().apply()
    }

    private fun buildAuthRequest(): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(
                listOf(
                    Scope(SCOPE_DRIVE_FILE),
                    Scope(SCOPE_EMAIL),
                    Scope(SCOPE_PROFILE),
                )
            )
            .build()

    /**
     * Runs on the IO dispatcher; any exception, including one rethrown by await, becomes an Error
     * with a formatted message.
     */
    suspend fun requestAuthorization(): DriveAuthOutcome = withContext(Dispatchers.IO) {
        try {
            val result = Identity.getAuthorizationClient(context)
                .authorize(buildAuthRequest())
                .await()
            handleAuthorizationResult(result)
        } catch (e: Exception) {
            DriveAuthOutcome.Error(formatAuthError(e))
        }
    }

    /**
     * Takes the Intent returned after the caller launched the PendingIntent from a NeedsConsent
     * outcome.
     */
    suspend fun handleConsentIntentResult(data: Intent): DriveAuthOutcome = withContext(Dispatchers.IO) {
        try {
            val result = Identity.getAuthorizationClient(context)
                .getAuthorizationResultFromIntent(data)
            handleAuthorizationResult(result)
        } catch (e: Exception) {
            DriveAuthOutcome.Error(formatAuthError(e))
        }
    }

    private suspend fun handleAuthorizationResult(result: AuthorizationResult): DriveAuthOutcome {
        // If a resolution is reported but no PendingIntent is present, processing falls through to
        // the token check.
        if (result.hasResolution()) {
            result.pendingIntent?.let { return DriveAuthOutcome.NeedsConsent(it) }
        }
        val token = result.accessToken
        if (token.isNullOrBlank()) {
            return DriveAuthOutcome.Error("Google Drive authorization returned no access token.")
        }
        cachedAccessToken = token
        tokenAcquiredAtMs = System.currentTimeMillis()

        // A failure in this conversion is swallowed to null, so the e-mail-less fallback below
        // runs instead.
        val account = try { result.toGoogleSignInAccount() } catch (_: Throwable) { null }
        val accountEmail = account?.email?.takeIf { it.isNotBlank() }
        val accountName = account?.displayName?.takeIf { it.isNotBlank() }

        val user = if (accountEmail != null) {
            UserProfile(
                id = stablePositiveId(accountEmail),
                name = accountName ?: accountEmail.substringBefore('@'),
                email = accountEmail,
                tier = SubscriptionTier.PRO_CLOUD,
                isAdmin = false,
                isSignedInToCloud = true,
            )
        } else {
            // Without an account e-mail, look the user up, then fall back to the cached or a generic profile.
            withTimeoutOrNull(8_000L) { fetchGoogleUserProfileOrNull(token) } ?: getCachedUser() ?: UserProfile(
                id = 1001,
                name = "Google Drive User",
                email = "user@account.example",
                tier = SubscriptionTier.PRO_CLOUD,
                isSignedInToCloud = true,
            )
        }
        // Whichever profile was chosen, including the generic one, is persisted and marks the
        // account as connected.
        saveCachedUser(user.name, user.email)
        return DriveAuthOutcome.Connected(user)
    }

    internal fun formatAuthError(e: Exception): String {
        val raw = e.message ?: "Google Drive sign-in failed"
        // The branches are tested in order, so a message that matches the first group never
        // reaches the cancellation check.
        return when {
            raw.contains("UNREGISTERED_ON_API_CONSOLE", ignoreCase = true) ||
            raw.contains("10:") ||
            raw.contains("DEVELOPER_ERROR", ignoreCase = true) ->
                "Google Drive OAuth not yet active for com.example.sketchpad (wait 2–5 min after creating the Android OAuth Client in Google Cloud Console)."
            raw.contains("12501") || raw.contains("16:") || raw.contains("canceled", ignoreCase = true) ->
                "Google Sign-In was cancelled."
            else -> raw
        }
    }

    /**
     * Same scopes as buildAuthRequest, plus requestOfflineAccess, so Google also returns a server
     * auth code for the given web client id; this flow saves nothing to preferences.
     */
    suspend fun requestOfflineBridgeAuthorization(webClientId: String): OfflineBridgeAuthOutcome =
        withContext(Dispatchers.IO) {
            try {
                val request = AuthorizationRequest.builder()
                    .setRequestedScopes(
                        listOf(
                            Scope(SCOPE_DRIVE_FILE),
                            Scope(SCOPE_EMAIL),
                            Scope(SCOPE_PROFILE),
                        )
                    )
                    .requestOfflineAccess(webClientId)
                    .build()
                val result = Identity.getAuthorizationClient(context)
                    .authorize(request)
                    .await()
                handleOfflineAuthResult(result)
            } catch (e: Exception) {
                OfflineBridgeAuthOutcome.Error(formatAuthError(e))
            }
        }

    suspend fun handleOfflineBridgeConsentResult(data: Intent): OfflineBridgeAuthOutcome =
        withContext(Dispatchers.IO) {
            try {
                val result = Identity.getAuthorizationClient(context)
                    .getAuthorizationResultFromIntent(data)
                handleOfflineAuthResult(result)
            } catch (e: Exception) {
                OfflineBridgeAuthOutcome.Error(formatAuthError(e))
            }
        }

    internal fun handleOfflineAuthResult(result: AuthorizationResult): OfflineBridgeAuthOutcome {
        if (result.hasResolution()) {
            result.pendingIntent?.let { return OfflineBridgeAuthOutcome.NeedsConsent(it) }
        }
        // The server auth code is mandatory here, unlike the online flow, which needs only the
        // access token.
        val authCode = result.serverAuthCode
        if (authCode.isNullOrBlank()) {
            return OfflineBridgeAuthOutcome.Error("Google did not return an offline team sync code.")
        }
        // An access token, if one came back too, refreshes the in-memory token; a missing token
        // does not fail the outcome.
        result.accessToken?.takeIf { it.isNotBlank() }?.let {
            cachedAccessToken = it
            tokenAcquiredAtMs = System.currentTimeMillis()
        }
        return OfflineBridgeAuthOutcome.Ready(authCode)
    }

    /*
     * Gets a Google Drive access token through the Play Services authorization client, caches it for
     * 45 minutes, and sends authenticated GET, POST and DELETE requests to the Drive v3 REST API. Each
     * request helper first calls requireAccessToken, then sends its request through executeWithRetry,
     * which makes up to two attempts and turns timeouts into a readable IOException. A 401 from GET or
     * POST clears the cached token so the next call authorizes again. Other failures raise
     * IllegalStateException carrying the Drive error text. The token fields are volatile so that a
     * write in one coroutine is seen by others.
     */
    suspend fun getValidAccessToken(): String = requireAccessToken()

    private suspend fun requireAccessToken(): String =
        withContext(Dispatchers.IO) {
            // The time is read before the authorize call, so the 45-minute window counts from when
            // the request started, not from when the token arrived.
            val now = System.currentTimeMillis()
            // Reuse the cached token for up to 45 minutes, then request a fresh one.
            cachedAccessToken?.takeIf { it.isNotBlank() && now - tokenAcquiredAtMs < 45 * 60_000L }?.let { return@withContext it }
            val authResult = Identity.getAuthorizationClient(context).authorize(buildAuthRequest()).await()
            // A pending resolution means the user must see a consent or sign-in screen, which this
            // code never launches, so it fails with a reconnect message instead.
            if (authResult.hasResolution()) {
                error("Google Drive session needs sign-in. Tap Google Drive to reconnect.")
            }
            val token =
                authResult.accessToken
                    ?: error("Google Drive access token unavailable.")
            cachedAccessToken = token
            tokenAcquiredAtMs = now
            token
        }

    internal suspend fun fetchGoogleUserProfile(token: String): UserProfile =
        withContext(Dispatchers.IO) {
            fetchGoogleUserProfileBlocking(token)
        }

    private fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun friendlyNetworkError(e: Exception): Exception {
        val msg = e.message.orEmpty()
        // Timeouts are matched by type or by the message text "timeout" or "timed out", so a plain
        // IOException with such a message is also reworded. Any other exception is returned
        // unchanged.
        return if (e is SocketTimeoutException || msg.equals("timeout", ignoreCase = true) || msg.contains("timed out", ignoreCase = true)) {
            IOException(
                "Connection to Google Drive timed out. Check your internet connection and tap Sync again.",
                e,
            )
        } else {
            e
        }
    }

    /** Retries once, clearing the connection pool after each failed attempt. */
    private fun executeWithRetry(req: Request): okhttp3.Response {
        var lastEx: IOException? = null
        // With two attempts, a failure on attempt 0 evicts pooled connections so that attempt 1
        // opens a fresh one. A failure on attempt 1 is thrown at once. Only IOException is
        // retried, and an HTTP error status comes back as a normal Response.
        repeat(HTTP_MAX_ATTEMPTS) { attempt ->
            try {
                return http.newCall(req).execute()
            } catch (e: IOException) {
                lastEx = e
                http.connectionPool.evictAll()
                if (attempt == HTTP_MAX_ATTEMPTS - 1) {
                    throw friendlyNetworkError(e)
                }
            }
        }
        // This line runs only when HTTP_MAX_ATTEMPTS is zero or less and the loop never executes;
        // lastEx is then null and the fallback message is used.
        throw friendlyNetworkError(lastEx ?: IOException("Network request failed"))
    }

    private suspend fun driveGetJson(pathAndQuery: String): JsonObject =
        withContext(Dispatchers.IO) {
            val token = requireAccessToken()
            val req =
                Request.Builder()
                    .url("$DRIVE_API$pathAndQuery")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
            // The body is read before the status checks because the 401 and failure branches need
            // it. A response body can be consumed only once.
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code == 401) {
                    cachedAccessToken = null
                    error("Google Drive token expired — tap Sync to refresh.")
                }
                if (!resp.isSuccessful) error("Google Drive error (${resp.code}): ${extractDriveError(body)}")
                // A blank body parses as {}, so callers get an empty object rather than a parse
                // error. A JSON body that is not an object throws from asJsonObject.
                JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject
            }
        }

    /**
     * Unlike the GET and DELETE helpers, this one takes a full URL rather than a path under
     * drive/v3.
     */
    internal suspend fun drivePostJson(url: String, jsonBody: String): JsonObject =
        withContext(Dispatchers.IO) {
            val token = requireAccessToken()
            val req =
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code == 401) {
                    cachedAccessToken = null
                    error("Google Drive token expired — tap Sync to refresh.")
                }
                if (!resp.isSuccessful) error("Google Drive error (${resp.code}): ${extractDriveError(body)}")
                JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject
            }
        }

    internal suspend fun driveDelete(path: String) =
        withContext(Dispatchers.IO) {
            val token = requireAccessToken()
            val req =
                Request.Builder()
                    .url("$DRIVE_API$path")
                    .header("Authorization", "Bearer $token")
                    .delete()
                    .build()
            executeWithRetry(req).use { resp ->
                if (!resp.isSuccessful && resp.code != 404) {
                    val body = resp.body?.string().orEmpty()
                    error("Google Drive delete failed (${resp.code}): ${extractDriveError(body)}")
                }
            }
        }

    /** Same checks as drivePostJson, for a JSON request with any method under drive/v3. */
    private suspend fun driveRequestWithRetry(path: String, method: String, body: JsonObject): JsonObject =
        withContext(Dispatchers.IO) {
            val token = requireAccessToken()
            val req =
                Request.Builder()
                    .url("$DRIVE_API$path")
                    .header("Authorization", "Bearer $token")
                    .method(method, body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
            executeWithRetry(req).use { resp ->
                val respBody = resp.body?.string().orEmpty()
                if (resp.code == 401) {
                    cachedAccessToken = null
                    error("Google Drive token expired — tap Sync to refresh.")
                }
                if (!resp.isSuccessful) error("Google Drive error (${resp.code}): ${extractDriveError(respBody)}")
                JsonParser.parseString(respBody.ifBlank { "{}" }).asJsonObject
            }
        }

    /** Drive's error.message from a JSON error body, else the body as it came. */
    private fun extractDriveError(body: String): String =
        runCatching { JsonParser.parseString(body).asJsonObject.getAsJsonObject("error")?.get("message")?.asString }
            .getOrNull() ?: body

    /** A 404 counts as deleted, as in driveDelete. */
    private suspend fun deleteDriveFile(fileId: String): Result<Unit> =
        runCatching { driveDelete("/files/$fileId") }

    /**
     * Finds the folder with this name under parentId (any parent when null), or creates it there
     * with the given description and appProperties. Returns the folder's Drive id.
     */
    private suspend fun findOrCreateFolder(
        name: String,
        parentId: String?,
        description: String? = null,
        appProperties: Map<String, String>? = null,
        findExisting: Boolean = true,
    ): String {
        if (findExisting) {
            val escaped = name.replace("\\", "\\\\").replace("'", "\\'")
            val parentClause = if (parentId != null) " and '$parentId' in parents" else ""
            val q = "mimeType='$FOLDER_MIME' and trashed=false and name='$escaped'$parentClause"
            val found = driveGetJson("/files?q=${urlEnc(q)}&fields=files(id)&pageSize=1")
                .getAsJsonArray("files")?.firstOrNull()?.asJsonObject?.get("id")?.asString
            if (!found.isNullOrBlank()) return found
        }
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("mimeType", FOLDER_MIME)
            if (parentId != null) add("parents", com.google.gson.JsonArray().apply { add(parentId) })
            if (description != null) addProperty("description", description)
            if (appProperties != null) add("appProperties", gson.toJsonTree(appProperties))
        }
        return driveRequestWithRetry("/files?fields=id", "POST", body).get("id").asString
    }

    /** The NexDraw root folder's id, looked up or created once per connection. */
    private suspend fun ensureRootNexDrawFolder(): String =
        verifiedRootFolderId ?: findOrCreateFolder(ROOT_FOLDER_NAME, null).also { verifiedRootFolderId = it }

    /** The Photos subfolder of a project folder, created on first use. */
    private suspend fun ensureProjectPhotosSubfolder(projectFolderId: String): String =
        findOrCreateFolder(PHOTOS_FOLDER_NAME, projectFolderId, appProperties = mapOf("nexdraw_kind" to "photos"))

    /*
     * Builds a snapshot of the user's projects and drawings from Google Drive. fetchWorkspace resolves
     * the user, lists the folders flagged as projects, and then lists each folder's non-folder files.
     * It splits those files into annotation files and blueprint files, pairs each blueprint with its
     * annotation file and loads that file's payload. Local int ids come from stablePositiveId, so the
     * same Drive id maps to the same local id on every fetch. Every failure along the way is returned
     * as a Result instead of being thrown.
     */
    // Loads the signed-in user's Drive project folders and the blueprint drawings inside them, on the IO dispatcher.
    suspend fun fetchWorkspace(): Result<DriveWorkspaceResult> = withContext(Dispatchers.IO) {
        try {
            // The access token and profile request are used only when no cached user is available.
            val user = getCachedUser() ?: run {
                val token = requireAccessToken()
                fetchGoogleUserProfile(token)
            }
            // This is awaited before any listing query runs, and anything it throws falls into the
            // catch below.
            ensureRootNexDrawFolder()

            val projects = ArrayList<Project>()
            val drawings = ArrayList<DrawingRecord>()

            // Load every project folder visible to the signed-in account; the query is not
            // restricted to folders nested under the NexDraw root folder.
            val folderQuery = "mimeType='$FOLDER_MIME' and trashed=false and appProperties has { key='nexdraw_project' and value='true' }"
            // Because of the modifiedTime desc ordering, projects come out most recently modified
            // first.
            val projectResp = driveGetJson("/files?q=${urlEnc(folderQuery)}&fields=files(id,name,description,createdTime,shared,ownedByMe,capabilities(canEdit))&orderBy=modifiedTime desc&pageSize=100")
            projectResp.getAsJsonArray("files")?.forEach { pe ->
                val pf = pe.asJsonObject
                val projectDriveId = pf.get("id")?.asString ?: return@forEach
                val projectName = pf.get("name")?.asString ?: "Google Drive Project"
                val projectDescription = pf.get("description")?.asString ?: ""
                // Keeping 16 characters turns an RFC 3339 time such as YYYY-MM-DDThh:mm:ss.sssZ
                // into YYYY-MM-DD hh:mm.
                val projectCreated = pf.get("createdTime")?.asString?.take(16)?.replace('T', ' ') ?: ""
                val projectShared = pf.get("shared")?.asBoolean == true
                val ownedByMe = pf.get("ownedByMe")?.asBoolean == true
                // When the capabilities object is missing, edit rights fall back to ownership. In
                // the role below, ownership wins even if canEdit is false.
                val canEdit = pf.getAsJsonObject("capabilities")?.get("canEdit")?.asBoolean ?: ownedByMe
                val role = when {
                    ownedByMe -> "owner"
                    canEdit -> "editor"
                    else -> "viewer"
                }
                val projectLocalId = stablePositiveId(projectDriveId)
                projects += Project(
                    id = projectLocalId,
                    name = projectName,
                    description = projectDescription,
                    createdAt = projectCreated,
                    isCloudShared = projectShared,
                    cloudProjectId = projectDriveId,
                    myRole = role
                )

                // Single request per project folder: fetch annotations and blueprints together.
                val inProjectQuery = "'" + projectDriveId + "' in parents and trashed=false and mimeType!='$FOLDER_MIME'"
                val filesResp = driveGetJson("/files?q=${urlEnc(inProjectQuery)}&fields=files(id,name,mimeType,modifiedTime,lastModifyingUser(displayName),appProperties)&orderBy=modifiedTime desc&pageSize=200")
                // Without a files array, the project stays in the list but contributes no
                // drawings.
                val files = filesResp.getAsJsonArray("files") ?: return@forEach

                // These maps are filled in listing order, newest first, so for a repeated key or
                // title the later, older file overwrites the earlier one.
                val annotationByKey = linkedMapOf<String, JsonObject>()
                val annotationByTitle = linkedMapOf<String, JsonObject>()
                val blueprintFiles = ArrayList<JsonObject>()
                files.forEach { fe ->
                    val f = fe.asJsonObject
                    val name = f.get("name")?.asString ?: return@forEach
                    val props = f.getAsJsonObject("appProperties")
                    val kind = props?.get("nexdraw_kind")?.asString
                    val logicalKey = props?.get("nexdraw_key")?.asString
                    // The annotation test runs first, so a file that matches both tests is treated
                    // only as an annotation file.
                    if (kind == "annotations" || name.endsWith(".nexdraw.json", ignoreCase = true)) {
                        if (!logicalKey.isNullOrBlank()) annotationByKey[logicalKey] = f
                        val title = name.removeSuffix(".nexdraw.json")
                        annotationByTitle[title] = f
                    } else if (kind == "blueprint" || name.lowercase().let { it.endsWith(".pdf") || it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") }) {
                        blueprintFiles += f
                    }
                }

                blueprintFiles.forEach { pdf ->
                    val pdfId = pdf.get("id")?.asString ?: return@forEach
                    val fileName = pdf.get("name")?.asString ?: "Drawing.pdf"
                    // For "Plan.v2.pdf" this gives "Plan.v2". A name with no dot is kept whole.
                    val title = fileName.substringBeforeLast('.')
                    val props = pdf.getAsJsonObject("appProperties")
                    val logicalKey = props?.get("nexdraw_key")?.asString
                    val displayTitle = props?.get("nexdraw_title")?.asString?.takeIf { it.isNotBlank() } ?: title
                    // A match on nexdraw_key is preferred. Otherwise the file-name title is tried,
                    // not displayTitle, so a custom nexdraw_title does not affect pairing.
                    val annotationFile = (logicalKey?.takeIf { it.isNotBlank() }?.let { annotationByKey[it] }) ?: annotationByTitle[title]
                    val annotationId = annotationFile?.get("id")?.asString
                    // The annotation file's time and editor come before the blueprint's, and the
                    // signed-in user's name is the last fallback.
                    val modifiedTime = annotationFile?.get("modifiedTime")?.asString ?: pdf.get("modifiedTime")?.asString
                    val modifiedBy = annotationFile?.getAsJsonObject("lastModifyingUser")?.get("displayName")?.asString
                        ?: pdf.getAsJsonObject("lastModifyingUser")?.get("displayName")?.asString
                        ?: user.name

                    var annotationsData: String? = null
                    var scale: Double? = null
                    if (!annotationId.isNullOrBlank()) {
                        // A failed payload fetch only leaves data and scale null. The drawing is
                        // still added and the workspace fetch carries on.
                        fetchAnnotationPayloadByFileId(annotationId).onSuccess {
                            annotationsData = it.annotationsData
                            scale = it.scaleRatio
                        }
                    }

                    // The blueprint's Drive id feeds both the int id and the gdrive_ local id.
                    // driveFolderId receives the folder's Drive id, and baseCloudAnnotationsData
                    // repeats annotationsData as the last synced cloud copy.
                    drawings += DrawingRecord(
                        id = stablePositiveId(pdfId),
                        localId = "gdrive_" + pdfId,
                        projectId = projectLocalId,
                        projectName = projectName,
                        name = displayTitle,
                        originalPath = fileName,
                        scaleRatio = scale,
                        annotationsData = annotationsData,
                        updatedBy = user.id,
                        updatedByName = modifiedBy,
                        updatedAt = modifiedTime?.take(16)?.replace('T', ' '),
                        myRole = role,
                        syncState = StorageSyncState.CLOUD_ONLY,
                        baseCloudAnnotationsData = annotationsData,
                        driveFileId = pdfId,
                        driveAnnotationsFileId = annotationId,
                        driveFolderId = projectDriveId
                    )
                }
            }

            Result.success(DriveWorkspaceResult(user = user, projects = projects, drawings = drawings))
        } catch (e: Exception) {
            // A failure at any point discards the partially built project and drawing lists.
            Result.failure(e)
        }
    }

    /**
     * Creates a project folder inside the NexDraw root folder, flagged with the nexdraw_project
     * appProperty that fetchWorkspace lists projects by. A new folder is made even when one of the
     * same name exists.
     */
    suspend fun createDriveProject(name: String, description: String): Result<Project> = withContext(Dispatchers.IO) {
        runCatching {
            val rootId = ensureRootNexDrawFolder()
            val folderId = findOrCreateFolder(name, rootId, description, mapOf("nexdraw_project" to "true"), findExisting = false)
            Project(
                id = stablePositiveId(folderId),
                name = name,
                description = description,
                createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date()),
                isCloudShared = false,
                cloudProjectId = folderId,
                myRole = "owner"
            )
        }
    }

    /*
     * Uploads a blueprint file into a Drive folder and can add a sibling JSON annotations file linked
     * to it. uploadBlueprintToFolder hands over to uploadBlueprintToFolderCore, which builds the Drive
     * metadata and calls uploadMultipartFile, which sends a multipart/related body built in a
     * temporary cache file. createAnnotationsJsonFile writes its payload to another temp file and
     * sends it the same way, tagged with the blueprint's nexdraw_key. Network work runs on the IO
     * dispatcher, and every temp file is removed in a finally block.
     */
    suspend fun uploadBlueprintToFolder(
        folderId: String,
        title: String,
        file: File,
        annotationsJson: String? = null,
        scaleRatio: Double? = null,
        authorName: String = "Me"
    ): Result<Pair<String, String?>> = withContext(Dispatchers.IO) {
        // Any exception becomes a failed Result. If the annotations upload fails, the blueprint
        // has already been uploaded. The second value is the annotations file's id, null when
        // neither annotations nor a scale were given; both files carry the nexdraw_key that
        // fetchWorkspace pairs them by.
        uploadBlueprintToFolderCore(file, title, folderId, annotationsJson, scaleRatio, authorName)
    }

    internal suspend fun uploadMultipartFile(
        metadata: Map<String, Any>,
        file: File,
        mimeType: String
    ): String = withContext(Dispatchers.IO) {
        val token = requireAccessToken()
        // A random boundary makes it unlikely that the delimiter appears inside the metadata or
        // the file bytes.
        val boundary = "nexdraw_${UUID.randomUUID().toString().replace("-", "")}"
        val metadataJson = gson.toJson(metadata)
        val headerBuilder = StringBuilder()
        // The body has two parts: first the JSON metadata, then the raw file bytes, and finally
        // the closing delimiter ending in "--".
        headerBuilder.append("--$boundary\r\n")
        headerBuilder.append("Content-Type: application/json; charset=UTF-8\r\n\r\n")
        headerBuilder.append(metadataJson)
        headerBuilder.append("\r\n--$boundary\r\n")
        headerBuilder.append("Content-Type: $mimeType\r\n\r\n")
        val header = headerBuilder.toString().toByteArray(Charsets.UTF_8)
        val footer = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // The body is built on disk, so the request streams from the file instead of holding it in
        // memory.
        val temp = File(context.cacheDir, "gd_up_${System.currentTimeMillis()}.tmp")
        try {
            temp.outputStream().use { out ->
                out.write(header)
                file.inputStream().use { it.copyTo(out) }
                out.write(footer)
            }
            val req = Request.Builder()
                .url("$DRIVE_UPLOAD_API/files?uploadType=multipart&fields=id")
                .header("Authorization", "Bearer $token")
                .post(temp.asRequestBody("multipart/related; boundary=$boundary".toMediaType()))
                .build()
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("Drive upload failed (${resp.code}): ${extractDriveError(body)}")
                // Because the URL asks for fields=id, the response carries only the new file's id.
                JsonParser.parseString(body).asJsonObject.get("id").asString
            }
        } finally {
            runCatching { temp.delete() }
        }
    }

    internal suspend fun createAnnotationsJsonFile(
        folderId: String,
        baseStem: String,
        key: String,
        payloadJson: String
    ): String = withContext(Dispatchers.IO) {
        // The payload is written to a file so that it can go through the same File-based upload
        // path.
        val temp = File(context.cacheDir, "gd_ann_${System.currentTimeMillis()}.json")
        try {
            temp.writeText(payloadJson, Charsets.UTF_8)
            val meta: Map<String, Any> = mapOf(
                "name" to "$baseStem.nexdraw.json",
                "parents" to listOf(folderId),
                "appProperties" to mapOf("nexdraw_kind" to "annotations", "nexdraw_key" to key)
            )
            uploadMultipartFile(meta, temp, "application/json")
        } finally {
            runCatching { temp.delete() }
        }
    }

    /*
     * Saves an annotations payload to Google Drive, either by overwriting an existing file or by
     * creating a new one, and reads a payload back by file id. Both suspend functions run on the IO
     * dispatcher, attach a bearer token from requireAccessToken, send through executeWithRetry, and
     * turn any thrown exception into a failed Result. The companion maps Drive ids to positive ints.
     */
// Annotation save and fetch operations that talk to Google Drive on a background dispatcher.
    /**
     * Yields the file id: the passed existing id after an overwrite, otherwise the id returned by
     * createAnnotationsJsonFile.
     */
    suspend fun saveAnnotationPayload(
        folderId: String,
        drawingName: String,
        existingAnnFileId: String?,
        annotationsJson: String,
        scaleRatio: Double?,
        authorName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val payloadJson = gson.toJson(DriveAnnotationPayload(annotationsJson, scaleRatio, authorName))
            // A null or blank id means no file exists yet, so the else branch creates one.
            if (!existingAnnFileId.isNullOrBlank()) {
                // Overwrite the content of the existing annotations file in place.
                val token = requireAccessToken()
                val req = Request.Builder()
                    .url("$DRIVE_UPLOAD_API/files/$existingAnnFileId?uploadType=media")
                    .header("Authorization", "Bearer $token")
                    .patch(payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                executeWithRetry(req).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // error throws IllegalStateException, which the catch below turns into a
                    // failed Result.
                    if (!resp.isSuccessful) error("Drive save failed (${resp.code}): ${extractDriveError(body)}")
                }
                Result.success(existingAnnFileId)
            } else {
                // Any character other than letters, digits, space, underscore or hyphen becomes
                // "_", so "Site A/B.pdf" becomes "Site A_B_pdf". A name that is blank after
                // trimming becomes "Drawing".
                val sanitized = drawingName.replace(Regex("[^A-Za-z0-9 _\\-]"), "_").trim().ifBlank { "Drawing" }
                // The first 12 characters of a UUID string are 8 hex digits, a hyphen and 3 more
                // hex digits.
                val key = UUID.randomUUID().toString().take(12)
                val newId = createAnnotationsJsonFile(folderId, sanitized, key, payloadJson)
                Result.success(newId)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchAnnotationPayloadByFileId(annFileId: String): Result<DriveAnnotationPayload> =
        withContext(Dispatchers.IO) {
            try {
                val token = requireAccessToken()
                val req = Request.Builder()
                    .url("$DRIVE_API/files/$annFileId?alt=media")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
                executeWithRetry(req).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error("Drive read failed (${resp.code})")
                    val payload = gson.fromJson(body, DriveAnnotationPayload::class.java)
                    // Gson returns null for an empty body, so an empty file yields a default
                    // payload.
                    Result.success(payload ?: DriveAnnotationPayload())
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /*
     * Works with the Google Drive v3 REST API through OkHttp on the IO dispatcher. It downloads a
     * file's content to disk, uploads a photo into a project's photos subfolder, and deletes a drawing
     * together with its annotation file. Each suspend method returns a Result, so errors come back as
     * failures rather than exceptions.
     */
    suspend fun downloadDriveFile(fileId: String, destFile: File): Result<File> = withContext(Dispatchers.IO) {
        try {
            val token = requireAccessToken()
            val req = Request.Builder()
                .url("$DRIVE_API/files/$fileId?alt=media")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            // use closes the response on both the error path and the success path.
            executeWithRetry(req).use { resp ->
                if (!resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    throw IllegalStateException("Drive download failed (${resp.code}): ${extractDriveError(body)}")
                }
                val stream = resp.body?.byteStream() ?: throw IllegalStateException("Empty download stream")
                // Missing parent directories are created first, and an existing file at destFile
                // is overwritten.
                destFile.parentFile?.mkdirs()
                FileOutputStream(destFile).use { fos ->
                    stream.copyTo(fos)
                }
            }
            Result.success(destFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadPhotoToProjectFolder(projectFolderId: String, photoFile: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            val photosFolderId = ensureProjectPhotosSubfolder(projectFolderId)
            // A blank extension falls back to jpg. For example, IMG.PNG gives png and image/png,
            // and any other extension is sent as image/jpeg.
            val ext = photoFile.extension.ifBlank { "jpg" }.lowercase(Locale.ROOT)
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            val meta = mapOf(
                "name" to "photo_${System.currentTimeMillis()}.$ext",
                "parents" to listOf(photosFolderId),
                "appProperties" to mapOf("nexdraw_kind" to "photo")
            )
            val fileId = uploadMultipartFile(meta, photoFile, mime)
            Result.success("gdrive://$fileId")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteDriveDrawing(driveFileId: String, driveAnnFileId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val errors = mutableListOf<String>()

            // Empty ids are skipped, and the annotation file is deleted before the drawing.
            if (driveAnnFileId.isNotEmpty()) {
                deleteDriveFile(driveAnnFileId).getOrElse {
                    errors.add("annotation: ${it.message}")
                }
            }

            if (driveFileId.isNotEmpty()) {
                deleteDriveFile(driveFileId).getOrElse {
                    errors.add("drawing: ${it.message}")
                }
            }

            // Collecting errors lets both deletions be tried before one combined failure is
            // raised.
            if (errors.isNotEmpty()) throw IllegalStateException(errors.joinToString("; "))
        }
    }

    /*
     * Wraps Drive permission calls for one folder: listing its user collaborators, adding one by email
     * and deleting one by permission id. Each call runs on the IO dispatcher and returns a Result
     * instead of throwing. The permission ids that listFolderCollaborators returns are the ids
     * removeFolderCollaborator takes. A companion helper maps Drive string ids to positive Int ids,
     * and a small data class carries optional annotation fields.
     */

    /** List collaborators by permissions (user type). */
    suspend fun listFolderCollaborators(folderId: String): Result<List<DriveCollaborator>> = withContext(Dispatchers.IO) {
        try {
            // The fields mask limits each permission to the five properties read below.
            val json = driveGetJson("/files/$folderId/permissions?fields=permissions(id,displayName,emailAddress,role,type)")
            val arr = json.getAsJsonArray("permissions")
            val list = mutableListOf<DriveCollaborator>()
            // A response with no permissions array gives an empty list, not a failure.
            arr?.forEach { el ->
                val p = el.asJsonObject
                // Permissions of any other type are skipped.
                if (p.get("type")?.asString != "user") return@forEach
                // A missing name falls back to the email, then to "Collaborator"; a missing role
                // counts as reader.
                list += DriveCollaborator(
                    permissionId = p.get("id")?.asString ?: "",
                    name = p.get("displayName")?.asString
                        ?: p.get("emailAddress")?.asString ?: "Collaborator",
                    email = p.get("emailAddress")?.asString ?: "",
                    role = p.get("role")?.asString ?: "reader",
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            // Any exception, including a JSON shape error, becomes a failed Result.
            Result.failure(e)
        }
    }

    /** Share a Drive folder with another Google account by email. */
    suspend fun shareFolderWithEmail(folderId: String, email: String, role: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JsonObject().apply {
                addProperty("type", "user")
                // The app's editor and viewer roles become Drive's writer and reader, as in
                // shareFolderPermission.
                addProperty("role", if (role.equals("editor", ignoreCase = true) || role.equals("writer", ignoreCase = true)) "writer" else "reader")
                // Surrounding spaces are trimmed from the email before it is sent.
                addProperty("emailAddress", email.trim())
            }
            driveRequestWithRetry("/files/$folderId/permissions?supportsAllDrives=true", "POST", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun removeFolderCollaborator(folderId: String, permissionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            driveDelete("/files/$folderId/permissions/$permissionId")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the link from the id alone, with no network call.
     */
    fun getDriveFolderWebLink(folderId: String): String = "https://drive.google.com/drive/folders/$folderId"

    data class DriveAnnotationPayload(
        val annotationsData: String? = null,
        val scaleRatio: Double? = null,
        val updatedByName: String? = null,
        val updatedAt: String? = null,
    )

    /*
     * Holds only data: each sealed outcome has exactly three cases (success, a PendingIntent awaiting
     * user consent, or an error message), so a `when` over one can be exhaustive without an else
     * branch.
     */
    // Result types used for Drive sign-in outcomes and the Drive workspace load.
    data class DriveWorkspaceResult(
        val user: UserProfile,
        val projects: List<Project>,
        val drawings: List<DrawingRecord>
    )

    sealed class DriveAuthOutcome {
        data class Connected(val user: UserProfile) : DriveAuthOutcome()
        data class NeedsConsent(val pendingIntent: PendingIntent) : DriveAuthOutcome()
        data class Error(val message: String) : DriveAuthOutcome()
    }

    sealed class OfflineBridgeAuthOutcome {
        /**
         * Success here carries a server auth code string rather than a user profile, unlike
         * Connected.
         */
        data class Ready(val serverAuthCode: String) : OfflineBridgeAuthOutcome()
        data class NeedsConsent(val pendingIntent: PendingIntent) : OfflineBridgeAuthOutcome()
        data class Error(val message: String) : OfflineBridgeAuthOutcome()
    }

    companion object {
        private const val HTTP_MAX_ATTEMPTS = 2
        /**
         * Host addresses are settings: the system properties norvaza.driveApi,
         * norvaza.driveUploadApi and norvaza.userinfoUrl override the Google addresses. They are
         * read each time a request is built, so a change takes effect on the next call.
         */
        internal val DRIVE_API: String
            get() = System.getProperty("norvaza.driveApi", "https://www.googleapis.com/drive/v3")
        internal val DRIVE_UPLOAD_API: String
            get() = System.getProperty("norvaza.driveUploadApi", "https://www.googleapis.com/upload/drive/v3")
        internal val USERINFO_URL: String
            get() = System.getProperty("norvaza.userinfoUrl", "https://www.googleapis.com/oauth2/v2/userinfo")
        /**
         * Drive's mime type for folders.
         */
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        private const val ROOT_FOLDER_NAME = "NexDraw"
        private const val PHOTOS_FOLDER_NAME = "Photos"

        /**
         * Changing this name or the keys below orphans existing stored state, so previously
         * connected users appear disconnected.
         */
        private const val PREFS_NAME = "nexdraw_gdrive_prefs_v1"
        private const val KEY_CONNECTED = "gdrive_connected"
        private const val KEY_NAME = "gdrive_name"
        private const val KEY_EMAIL = "gdrive_email"

        /**
         * drive.file limits access to files the app creates or the user opens with it.
         */
        private const val SCOPE_DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"
        private const val SCOPE_EMAIL = "https://www.googleapis.com/auth/userinfo.email"
        private const val SCOPE_PROFILE = "https://www.googleapis.com/auth/userinfo.profile"

        fun stablePositiveId(driveId: String): Int {
            // Masking clears the sign bit, so a hashCode of -1 becomes 2147483647; Int.MIN_VALUE
            // masks to 0, which is replaced by 1, so the id is always at least 1.
            val h = driveId.hashCode() and 0x7FFFFFFF
            return if (h == 0) 1 else h
        }
    }
}
