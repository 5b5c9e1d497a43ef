/*
 * A pin's attached photo: its URL, optional local path and caption.
 */
package com.norvaza.app.model

data class PinPhotoAttachment(
    var url: String = "",
    var localPath: String? = null,
    var caption: String = ""
)
