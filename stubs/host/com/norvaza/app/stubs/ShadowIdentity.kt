/*
 * Stand-in for Google sign-in (play-services-auth's Identity authorization), which needs Google
 * Play services, absent under Robolectric. The real library stays; this Robolectric shadow of its
 * entry point Identity hands out an AuthorizationClient that answers as the device's user would:
 * an authorization the account has not consented to yet comes back with a PendingIntent (the
 * consent screen); the Intent that screen returns, passed to getAuthorizationResultFromIntent,
 * grants an access token the Drive stand-in accepts; later authorizations answer with a token at
 * once. An offline request (requestOfflineAccess(webClientId)) asks for its own consent and also
 * gives a one-time server auth code for that web client id. Registered in robolectric.properties.
 */
package com.norvaza.app.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.auth.api.identity.zba
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        @JvmStatic @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = StandInAuthorizationClient(context)

        @JvmStatic @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient = StandInAuthorizationClient(activity)

        /** The Intent the consent screen returns when the user taps Allow on [consent]. */
        @JvmStatic
        fun approveConsent(consent: PendingIntent): Intent = Intent(shadowOf(consent).savedIntent)
    }
}

class StandInAuthorizationClient(private val context: Context) : AuthorizationClient {

    override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val account = StandInAccounts.deviceAccount
        val scopes = request.requestedScopes.map { it.scopeUri }
        val clientId = if (request.isOfflineAccessRequested) request.serverClientId.orEmpty() else null
        if (clientId != null && clientId.isBlank()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, "Offline access needs a web client id")))
        }
        if (!StandInAccounts.hasGranted(account.email, grantName(clientId))) {
            val consent = Intent(ACTION_CONSENT)
                .setData(Uri.parse("standin-consent://${requestCodes.incrementAndGet()}"))
                .putExtra(EXTRA_EMAIL, account.email)
                .putExtra(EXTRA_CLIENT_ID, clientId)
                .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))
            val pending = PendingIntent.getActivity(context, requestCodes.get(), consent, PendingIntent.FLAG_IMMUTABLE)
            return Tasks.forResult(AuthorizationResult(null, null, null, emptyList(), null, pending))
        }
        return Tasks.forResult(granted(account.email, clientId, scopes))
    }

    override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult {
        val email = intent?.getStringExtra(EXTRA_EMAIL)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED, "The consent screen returned no answer"))
        val clientId = intent.getStringExtra(EXTRA_CLIENT_ID)
        StandInAccounts.grant(email, grantName(clientId))
        return granted(email, clientId, intent.getStringArrayListExtra(EXTRA_SCOPES).orEmpty())
    }

    private fun granted(email: String, clientId: String?, scopes: List<String>): AuthorizationResult {
        val code = clientId?.let { StandInAccounts.issueServerAuthCode(email, it) }
        return AuthorizationResult(code, StandInAccounts.issueAccessToken(email), null, scopes, null, null)
    }

    private fun grantName(clientId: String?) = if (clientId == null) "online" else "offline:$clientId"

    override fun revokeAccess(request: RevokeAccessRequest): Task<Void> {
        val email = request.account?.name ?: StandInAccounts.deviceAccount.email
        StandInAccounts.revokeGrants(email)
        StandInAccounts.revokeTokens(email)
        return Tasks.forResult(null)
    }

    override fun clearToken(request: ClearTokenRequest): Task<Void> {
        StandInAccounts.revokeToken(request.token)
        return Tasks.forResult(null)
    }

    override fun getApiKey(): ApiKey<zba> = throw UnsupportedOperationException("No Play services API key under the host")

    companion object {
        const val ACTION_CONSENT = "com.norvaza.app.stubs.GOOGLE_CONSENT"
        private const val EXTRA_EMAIL = "standin.email"
        private const val EXTRA_CLIENT_ID = "standin.web_client_id"
        private const val EXTRA_SCOPES = "standin.scopes"
        private val requestCodes = AtomicInteger()
    }
}
