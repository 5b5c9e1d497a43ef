/*
 * Describes one drawn annotation as a mutable record mapped through Gson. By default it is a
 * three-pixel-wide red line from x,y to x2,y2, with an optional point list, fill, label, rotation,
 * group and user.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

data class ShapeAnnotation(
    var type: String = "line",
    var x: Float = 0f,
    var y: Float = 0f,
    var x2: Float = 0f,
    var y2: Float = 0f,
    var points: MutableList<Point2D>? = null,
    var color: String = "#ff3b30",
    var fill: Boolean = false,
    @SerializedName("fill_color") var fillColor: String? = null,
    var name: String = "",
    @SerializedName("show_label") var showLabel: Boolean = true,
    var orientation: String = "0",
    var rotation: Float = 0f,
    var lineWidth: Float = 3f,
    @SerializedName("group_id") var groupId: String? = null,
    @SerializedName("user_id") var userId: Int? = null
)
