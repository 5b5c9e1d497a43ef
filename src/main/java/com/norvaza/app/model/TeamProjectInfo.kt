/*
 * Holds a shared project's invite code, default join role, members and seat counts; the defaults
 * describe an unshared free project.
 */
package com.norvaza.app.model

data class TeamProjectInfo(
    val isShared: Boolean = false,
    val bridgeProjectId: Int = 0,
    val inviteCode: String = "",
    val defaultJoinRole: String = "editor",
    val members: List<BridgeMember> = emptyList(),
    val usedSeats: Int = 0,
    val seatLimit: Int = 0,
    val planTier: String = "free"
)
