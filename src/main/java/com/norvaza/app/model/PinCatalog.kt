package com.norvaza.app.model

/** Pin base types and the emoji each is drawn with; "Pin" is stored for "Standard Pin". */
object PinCatalog {
    private val emojiByBaseType = mapOf("Pin" to "📍", "Standard Pin" to "📍")

    fun resolveEmoji(baseType: String): String = emojiByBaseType[baseType.trim()] ?: "📍"
}
