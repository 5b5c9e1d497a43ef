/*
 * Fetches the Google userinfo for a bearer token and builds a cloud-connected PRO_CLOUD profile
 * from it. A non-success or blank response falls back to the cached user or a fixed default
 * profile.
 */
package com.norvaza.app.data

import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.UserProfile
import com.google.gson.JsonParser
import okhttp3.Request

internal suspend fun GoogleDriveSyncClient.fetchGoogleUserProfileBlocking(token: String): UserProfile {
    val req = Request.Builder()
        .url(GoogleDriveSyncClient.USERINFO_URL)
        .header("Authorization", "Bearer $token")
        .get()
        .build()
    return http.newCall(req).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (resp.isSuccessful && body.isNotBlank()) {
            val obj = JsonParser.parseString(body).asJsonObject
            // A missing email falls back to a fixed address, which then also seeds the id and
            // name.
            val email = obj.get("email")?.asString ?: "drive.user@mail.example"
            UserProfile(
                id = GoogleDriveSyncClient.stablePositiveId(email),
                name = obj.get("name")?.asString?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'),
                email = email,
                tier = SubscriptionTier.PRO_CLOUD,
                isAdmin = false,
                isSignedInToCloud = true
            )
        } else {
            // Only HTTP failures reach this branch; exceptions thrown by execute are not caught
            // here.
            getCachedUser() ?: UserProfile(
                1001,
                "Google Drive User",
                "drive@mail.example",
                SubscriptionTier.PRO_CLOUD,
                isSignedInToCloud = true
            )
        }
    }
}
