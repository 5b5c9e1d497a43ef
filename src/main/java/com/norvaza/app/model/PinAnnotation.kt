/*
 * Describes one pin marker: position, type, colour, scale, rotation and optional photos, with two
 * fields renamed to snake_case for Gson JSON.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

data class PinAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var type: String = "Pin 1",
    var baseType: String = "Pin",
    var color: String = "#ff3b30",        // hex color
    var scale: Float = 1f,
    var rotation: Float = 0f,
    var photos: MutableList<PinPhotoAttachment>? = null,
    @SerializedName("group_id") var groupId: String? = null,
    @SerializedName("user_id") var userId: Int? = null
)
