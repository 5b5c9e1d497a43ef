/*
 * Holds one project record read from snake_case JSON keys through Gson. Flags are derived from the
 * role and ids each time they are read, so they always match those fields.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

data class Project(
    val id: Int = -1,
    val name: String = "My Blueprints",
    val description: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_cloud_shared") val isCloudShared: Boolean = false,
    @SerializedName("cloud_project_id") val cloudProjectId: String? = null,
    @SerializedName("team_id") val teamId: Int? = null,
    @SerializedName("team_name") val teamName: String? = null,
    @SerializedName("restricted_access") val restrictedAccess: Boolean = false,
    @SerializedName("my_role") val myRole: String = "owner",
    @SerializedName("bridge_project_id") val bridgeProjectId: Int? = null,
    @SerializedName("manager_name") val managerName: String? = null
) {
    /**
     * Editing is denied only for the viewer role, compared ignoring case, so any other or unknown
     * role string can edit.
     */
    val canEdit: Boolean get() = !myRole.equals("viewer", ignoreCase = true)

    /**
     * The default id of -1 with no cloud or bridge id counts as local; any one remote identifier
     * makes it a cloud project.
     */
    val isCloudProject: Boolean get() = id > 0 || !cloudProjectId.isNullOrBlank() || bridgeProjectId != null

    /**
     * A bridge-linked project counts as shared only when the user isn't its owner.
     */
    val isBridgeSharedProject: Boolean
        get() = bridgeProjectId != null && !myRole.equals("owner", ignoreCase = true)
}
