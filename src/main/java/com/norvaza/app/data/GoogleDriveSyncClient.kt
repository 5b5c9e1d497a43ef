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

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.UserProfile
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.gson.Gson
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Token state lives only in this instance, while connection state lives in the shared preferences
 * file, so a new instance sees the saved user but no access token.
 */
class GoogleDriveSyncClient(private val context: Context) {

    /**
     * Volatile because the auth handlers write these fields on Dispatchers.IO threads and other
     * threads may read them.
     */
    @Volatile private var cachedAccessToken: String? = null
    @Volatile private var tokenAcquiredAtMs: Long = 0
    @Volatile private var verifiedRootFolderId: String? = null

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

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
    private val http: OkHttpClient = OkHttpClient.Builder()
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
                isCloudSyncEnabled = true,
            )
        } else {
            // Without an account e-mail, look the user up, then fall back to the cached or a generic profile.
            withTimeoutOrNull(8_000L) { userLookup(token) } ?: getCachedUser() ?: UserProfile(
                id = 1001,
                name = "Google Drive User",
                email = "user@account.example",
                tier = SubscriptionTier.PRO_CLOUD,
                isCloudSyncEnabled = true,
            )
        }
        // Whichever profile was chosen, including the generic one, is persisted and marks the
        // account as connected.
        saveCachedUser(user.name, user.email)
        return DriveAuthOutcome.Connected(user)
    }

    private fun formatAuthError(e: Exception): String {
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

    private fun handleOfflineAuthResult(result: AuthorizationResult): OfflineBridgeAuthOutcome {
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

    companion object {
        private const val DRIVE_API = "https://www.googleapis.com/drive/v3"
        private const val DRIVE_UPLOAD_API = "https://www.googleapis.com/upload/drive/v3"
        /**
         * Drive's mime type for folders.
         */
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"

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
