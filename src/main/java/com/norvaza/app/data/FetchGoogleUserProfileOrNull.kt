/*
 * Fetches the profile for a token, turning any thrown exception into null.
 */
package com.norvaza.app.data

import com.norvaza.app.model.UserProfile

internal suspend fun GoogleDriveSyncClient.fetchGoogleUserProfileOrNull(token: String): UserProfile? =
    runCatching { fetchGoogleUserProfile(token) }.getOrNull()
