/*
 * Immutable record of one collaborator's permission, name, email and role; every field has a
 * default, so it can be built empty, with role "reader".
 */
package com.norvaza.app.model

data class DriveCollaborator(
    val permissionId: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "reader",
)
