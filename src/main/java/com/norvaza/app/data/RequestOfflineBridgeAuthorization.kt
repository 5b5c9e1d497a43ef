/*
 * Requests Drive-file, email and profile scopes with offline access for the given web client id,
 * then passes the result to handleOfflineAuthResult. Any exception becomes an Error outcome with a
 * formatted message.
 */
package com.norvaza.app.data

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.tasks.await

internal suspend fun GoogleDriveSyncClient.requestOfflineBridgeAuthorization(webClientId: String): GoogleDriveSyncClient.OfflineBridgeAuthOutcome {
    return try {
    val req = AuthorizationRequest.builder()
        .setRequestedScopes(
            listOf(
                Scope("https://www.googleapis.com/auth/drive.file"),
                Scope("https://www.googleapis.com/auth/userinfo.email"),
                Scope("https://www.googleapis.com/auth/userinfo.profile")
            )
        )
        .requestOfflineAccess(webClientId)
        .build()
    val task = Identity.getAuthorizationClient(context).authorize(req)
    // Suspends until the Play services task completes; a failed task throws here.
    val result = task.await()
        handleOfflineAuthResult(result)
    } catch (primary: Exception) {
        GoogleDriveSyncClient.OfflineBridgeAuthOutcome.Error(formatAuthError(primary))
    }
}
