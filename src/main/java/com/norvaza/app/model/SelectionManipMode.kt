package com.norvaza.app.model

enum class SelectionManipMode { MOVE, RESIZE, ROTATE }
