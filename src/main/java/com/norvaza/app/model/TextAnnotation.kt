/*
 * Holds one text label on a drawing, with its position, text, colours, border, font, rotation,
 * layout and box extents, plus group and user identifiers, for JSON mapping by Gson.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/**
 * Every parameter has a default, so Gson can build it through the no-argument constructor and keep
 * defaults for missing keys; the computed fields are transient, so Gson skips them.
 */
data class TextAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var text: String = "",
    var color: String = "#ff3b30",
    var bgColor: String? = "transparent",
    var hasBorder: Boolean = true,
    var borderColor: String? = "#ff3b30",
    var borderWidth: Float = 3f,
    var fontSize: Int = 16,
    var fontWeight: String = "bold",
    var fontFamily: String = "Outfit, sans-serif",
    
    // Rotation and layout
    var rotation: Int = 0,
    var origRotation: Int = 0,
    
    var layout: String = "0",
    
    var isPdfReplacement: Boolean = false,
    var origWidth: Float = 80f,
    var boxLeft: Float = -8f,
    var boxRight: Float = 88f,
    var boxTop: Float = -21f,
    var boxBottom: Float = 5f,
    
    @SerializedName("group_id") var groupId: String? = null,
    @SerializedName("user_id") var userId: Int? = null,
    
    // Computed values, not serialized
    @Transient var computedLeft: Float = 0f,
    @Transient var computedTop: Float = 0f,
    @Transient var computedWidth: Float = 0f,
    @Transient var computedHeight: Float = 0f
)
