/*
 * Holds one member entry; role defaults to "editor" and the other fields default to empty.
 */
package com.norvaza.app.model

data class BridgeMember(
    val id: Int = 0,
    val email: String = "",
    val name: String = "",
    val role: String = "editor",
    val joinedAt: String = ""
)
