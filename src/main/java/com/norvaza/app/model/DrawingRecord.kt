/*
 * Describes one blueprint drawing as a flat record that holds both server fields and device-side
 * fields. Server fields are mapped to snake_case JSON keys through Gson's SerializedName.
 * Device-side fields include the local file path, the sync state and the Drive identifiers.
 * Computed properties derive behaviour from these fields: format from the path suffix, edit rights
 * from myRole, and cloud backing from a positive id. Every property is a val, so an updated record
 * is built with copy.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults are evaluated on each construction, so localId becomes "bp_" followed by the current
 * milliseconds, and two records built in the same millisecond share it. The default id of 0 makes
 * isCloudBacked false.
 */
data class DrawingRecord(
    val id: Int = 0,
    @SerializedName("local_id")
    val localId: String = "bp_" + System.currentTimeMillis(),
    @SerializedName("project_id")
    val projectId: Int = -1,
    @SerializedName("project_name")
    val projectName: String? = "My Blueprints",
    val name: String = "",
    @SerializedName("original_path")
    val originalPath: String = "",
    @SerializedName("annotated_path")
    val annotatedPath: String? = null,
    @SerializedName("scale_ratio")
    val scaleRatio: Double? = null,
    @SerializedName("annotations_data")
    val annotationsData: String? = null,
    @SerializedName("updated_by")
    val updatedBy: Int? = 1,
    @SerializedName("updated_by_name")
    val updatedByName: String? = "Me",
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("my_role")
    val myRole: String = "owner",
    val localFilePath: String? = null,
    val syncState: StorageSyncState = StorageSyncState.LOCAL_ONLY,
    val baseCloudAnnotationsData: String? = null,
    val driveFileId: String? = null,
    val driveAnnotationsFileId: String? = null,
    val driveFolderId: String? = null,
    @SerializedName("bridge_project_id")
    val bridgeProjectId: Int? = null
) {
    /** Format is detected from the file path (local file first, then the original path). */
    val isPdf: Boolean get() = (localFilePath ?: originalPath).lowercase().endsWith(".pdf")

    /** True for a Read-Only Original (by name) or when the current user is a viewer */
    val isReadOnlyOriginal: Boolean
        get() = name.contains("(Original - Read Only)", ignoreCase = true) || myRole.equals("viewer", ignoreCase = true)

    /** Whether the current user can modify this instance. False ONLY for "viewer". All other roles can edit. */
    val canEdit: Boolean get() = !myRole.equals("viewer", ignoreCase = true)

    /** Whether this is a cloud-backed entry */
    val isCloudBacked: Boolean get() = id > 0

    /**
     * Blank strings count as absent: annotatedPath "" with annotationsData null gives false.
     */
    val hasAnnotations: Boolean get() = !annotatedPath.isNullOrBlank() || !annotationsData.isNullOrBlank()

    /** True only when there is a local file path and the entry is not cloud-only */
    val isSavedOnPhone: Boolean get() = !localFilePath.isNullOrBlank() && syncState != StorageSyncState.CLOUD_ONLY
}
