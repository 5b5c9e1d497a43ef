/*
 * Lists the annotation tools, each with a string id, a display label and an emoji icon.
 */
package com.norvaza.app.model

/**
 * The id need not match the constant name or label: MULTI_SELECT has id "multi-select" and label
 * "Area", and EDIT_PDF_TEXT has id "edit-text".
 */
enum class DrawingTool(val id: String, val label: String, val iconEmoji: String) {
    SELECT("select", "Select", "🖱️"),
    MULTI_SELECT("multi-select", "Area", "⬚"),
    PAN("pan", "Pan", "✋"),
    ERASER("eraser", "Eraser", "🧽"),
    BREAK("break", "Break", "⛓️‍💥"),
    PIN("pin", "Pin", "📍"),
    PEN("pen", "Pen", "✏️"),
    RULER("ruler", "Ruler", "📏"),
    LINE("line", "Line", "➖"),
    ARROW("arrow", "Arrow", "➡️"),
    RECT("rect", "Square", "⬜"),
    CIRCLE("circle", "Circle", "⚪"),
    TRIANGLE("triangle", "Triangle", "🔺"),
    PHOTO("photo", "Photo", "📷"),
    TEXT("text", "Text", "🔤"),
    EDIT_PDF_TEXT("edit-text", "Edit PDF Text", "✍️")
}
