/*
 * Stand-in for Google's account side, shared by the sign-in shadow (ShadowIdentity), the Drive
 * stand-in and the team bridge stand-in: the Google accounts this run knows (email and display
 * name), the account the device's user picks when asked, the consents each account has given, and
 * the access tokens and one-time server auth codes issued to them. Kept per run; reset() empties it.
 */
package com.norvaza.app.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object StandInAccounts {
    data class GoogleAccount(val email: String, val name: String)

    private val defaultAccount = GoogleAccount("ava.tester@mail.example", "Ava Tester")

    /** The account the user signs in with on the device; tests switch it with useAccount. */
    @Volatile var deviceAccount: GoogleAccount = defaultAccount
        private set

    private val names = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val authCodes = ConcurrentHashMap<String, Pair<String, String>>()
    private val grants = ConcurrentHashMap<String, MutableSet<String>>()

    init { names[defaultAccount.email] = defaultAccount.name }

    fun useAccount(email: String, name: String) {
        names[email] = name
        deviceAccount = GoogleAccount(email, name)
    }

    fun nameOf(email: String): String = names[email] ?: email.substringBefore('@')

    fun issueAccessToken(email: String): String =
        ("standin-token-" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = email }

    fun emailForToken(token: String): String? = tokens[token]

    /** Makes every token of the account (or of everyone, for null) unknown, as an expired token is. */
    fun revokeTokens(email: String? = null) {
        tokens.entries.removeIf { email == null || it.value == email }
    }

    fun revokeToken(token: String) {
        tokens.remove(token)
    }

    fun issueServerAuthCode(email: String, webClientId: String): String =
        ("standin-code-" + UUID.randomUUID().toString().take(18)).also { authCodes[it] = email to webClientId }

    /** A code is good once, and only for the web client id it was issued to. */
    fun redeemServerAuthCode(code: String, webClientId: String): String? =
        authCodes.remove(code)?.takeIf { it.second == webClientId }?.first

    fun hasGranted(email: String, grant: String): Boolean = grants[email]?.contains(grant) == true

    fun grant(email: String, grant: String) {
        grants.getOrPut(email) { ConcurrentHashMap.newKeySet() }.add(grant)
    }

    fun revokeGrants(email: String) {
        grants.remove(email)
    }

    fun reset() {
        names.clear(); tokens.clear(); authCodes.clear(); grants.clear()
        useAccount(defaultAccount.email, defaultAccount.name)
    }
}
