/*
 * The signed-in (or local) user: a stable id, display name, e-mail, tier and whether the profile
 * comes from a cloud sign-in.
 */
package com.norvaza.app.model

data class UserProfile(
    val id: Int,
    val name: String,
    val email: String = "",
    val tier: SubscriptionTier = SubscriptionTier.FREE_OFFLINE,
    val isAdmin: Boolean = false,
    val isSignedInToCloud: Boolean = false
)

enum class SubscriptionTier { FREE_OFFLINE, PRO_CLOUD }
