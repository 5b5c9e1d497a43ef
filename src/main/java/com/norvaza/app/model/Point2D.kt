package com.norvaza.app.model

data class Point2D(var x: Float = 0f, var y: Float = 0f)
