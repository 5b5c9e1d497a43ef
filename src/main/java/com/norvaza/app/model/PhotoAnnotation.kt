/*
 * Holds one photo at an x/y point, with scale, rotation, caption and image source; Gson maps
 * groupId and userId to snake_case JSON keys.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

data class PhotoAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var url: String = "",
    var localPath: String? = null,
    var caption: String = "",
    var scale: Float = 1f,
    var rotation: Float = 0f,
    @SerializedName("group_id") var groupId: String? = null,
    @SerializedName("user_id") var userId: Int? = null
)
