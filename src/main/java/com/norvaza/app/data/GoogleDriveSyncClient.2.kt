/*
 * Gets a Google Drive access token through the Play Services authorization client, caches it for
 * 45 minutes, and sends authenticated GET, POST and DELETE requests to the Drive v3 REST API. Each
 * request helper first calls requireAccessToken, then sends its request through executeWithRetry,
 * which makes up to two attempts and turns timeouts into a readable IOException. A 401 from GET or
 * POST clears the cached token so the next call authorizes again. Other failures raise
 * IllegalStateException carrying the Drive error text. The token fields are volatile so that a
 * write in one coroutine is seen by others.
 */
package com.norvaza.app.data

import android.content.Context
import com.norvaza.app.model.UserProfile
import com.google.android.gms.auth.api.identity.Identity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file shows part 2 of 9 of GoogleDriveSyncClient. This part holds the code that
// obtains an access token and the HTTP helpers that call the Google Drive API.
// Members used here but declared in other parts:
//   private fun buildAuthRequest(): AuthorizationRequest
//   private fun extractDriveError(body: String): String
class GoogleDriveSyncClient(
    private val context: Context,
    private val http: OkHttpClient,
) {
    companion object {
        private const val HTTP_MAX_ATTEMPTS = 2

        /**
         * Masking the sign bit keeps the hash in 1..Int.MAX_VALUE, and a hash that masks to 0
         * becomes 1. For example, a hash of -1 (0xFFFFFFFF) masks to 0x7FFFFFFF.
         */
        fun stablePositiveId(driveId: String): Int =
            (driveId.hashCode() and 0x7fffffff).takeIf { it != 0 } ?: 1
    }

    @Volatile
    private var cachedAccessToken: String? = null

    @Volatile
    private var tokenAcquiredAtMs: Long = 0L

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
            fetchGoogleUserProfileBody(token)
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
                    .url("https://www.googleapis.com/drive/v3$pathAndQuery")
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
                    .url("https://www.googleapis.com/drive/v3$path")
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

}
