/*
 * Holds a team account's plan and seat counts, and derives display and capability flags from the
 * plan tier string.
 */
package com.norvaza.app.model

data class TeamAccountStatus(
    val email: String = "",
    val name: String = "",
    val planTier: String = "free",
    val seatLimit: Int = 0,
    val usedSeats: Int = 0,
    val subStatus: String = "inactive",
    val hasDriveBridgeToken: Boolean = false,
    val hasOfflineRefreshToken: Boolean = false,
    val webClientId: String = ""
) {
    val canHostTeams: Boolean
        get() = planTier == "starter_10" || planTier == "business_unlimited"

    /**
     * Either check is enough, so a starter_10 plan with seatLimit 999000 also counts as unlimited.
     */
    val isUnlimited: Boolean
        get() = planTier == "business_unlimited" || seatLimit >= 999000

    /**
     * Any unknown tier, including the default free, gets the free label.
     */
    val planDisplayName: String
        get() = when (planTier) {
            "business_unlimited" -> "Business Team (Unlimited)"
            "starter_10" -> "Starter Team (Up to $seatLimit Operatives)"
            else -> "Free (Join Teams Free)"
        }
}
