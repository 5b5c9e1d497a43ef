package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/** 页面注释数据（单页） */
data class PageAnnotations(
	val pins: MutableList<PinAnnotation> = mutableListOf(),
	val texts: MutableList<TextAnnotation> = mutableListOf(),
	val shapes: MutableList<ShapeAnnotation> = mutableListOf(),
	val photos: MutableList<PhotoAnnotation> = mutableListOf(),
	@SerializedName("show_legend") var showLegend: Boolean = false
) {
	/**
	 * 将注释里的数值字段处理为稳定值，并为空缺字段补上默认值；跳过为 null 的元素。
	 * 返回新对象，不修改当前对象。
	 */
	fun sanitize(): PageAnnotations = PageAnnotations(
		pins = (pins as? List<PinAnnotation?>)?.mapNotNull { p ->
			if (p == null) null else PinAnnotation(
				x = if (p.x.isFinite()) p.x else 0f,
				y = if (p.y.isFinite()) p.y else 0f,
				type = p.type ?: "Pin 1",
				baseType = p.baseType?.takeIf { it.isNotBlank() } ?: "Pin",
				color = p.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
				scale = if (p.scale.isFinite() && p.scale > 0f) p.scale else 1f,
				rotation = if (p.rotation.isFinite()) p.rotation else 0f,
				photos = (p.photos as? List<PinPhotoAttachment?>)?.mapNotNull { att ->
					if (att == null) null else PinPhotoAttachment(att.url ?: "", att.localPath, att.caption ?: "")
				}?.takeIf { it.isNotEmpty() }?.toMutableList(),
				groupId = p.groupId?.takeIf { it.isNotBlank() },
				userId = p.userId
			)
		}?.toMutableList() ?: mutableListOf(),
		texts = (texts as? List<TextAnnotation?>)?.mapNotNull { t ->
			if (t == null) null else TextAnnotation(
				x = if (t.x.isFinite()) t.x else 0f,
				y = if (t.y.isFinite()) t.y else 0f,
				text = t.text ?: "",
				color = t.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
				bgColor = t.bgColor ?: "transparent",
				hasBorder = t.hasBorder,
				borderColor = t.borderColor ?: "#ff3b30",
				borderWidth = if (t.borderWidth.isFinite() && t.borderWidth > 0f) t.borderWidth else 3f,
				fontSize = t.fontSize.takeIf { it in 4..200 } ?: 16,
				fontWeight = t.fontWeight?.takeIf { it.isNotBlank() } ?: "bold",
				fontFamily = t.fontFamily?.takeIf { it.isNotBlank() } ?: "Outfit, sans-serif",
				rotation = t.rotation,
				origRotation = t.origRotation,
				layout = t.layout?.takeIf { it.isNotBlank() } ?: "0",
				isPdfReplacement = t.isPdfReplacement,
				origWidth = if (t.origWidth.isFinite()) t.origWidth else 80f,
				boxLeft = if (t.boxLeft.isFinite()) t.boxLeft else -8f,
				boxRight = if (t.boxRight.isFinite()) t.boxRight else 88f,
				boxTop = if (t.boxTop.isFinite()) t.boxTop else -21f,
				boxBottom = if (t.boxBottom.isFinite()) t.boxBottom else 5f,
				groupId = t.groupId?.takeIf { it.isNotBlank() },
				userId = t.userId
			)
		}?.toMutableList() ?: mutableListOf(),
		shapes = (shapes as? List<ShapeAnnotation?>)?.mapNotNull { s ->
			if (s == null) null else ShapeAnnotation(
				type = s.type?.takeIf { it.isNotBlank() } ?: "line",
				x = if (s.x.isFinite()) s.x else 0f,
				y = if (s.y.isFinite()) s.y else 0f,
				x2 = if (s.x2.isFinite()) s.x2 else 0f,
				y2 = if (s.y2.isFinite()) s.y2 else 0f,
				points = (s.points as? List<Point2D?>)?.mapNotNull { pt ->
					if (pt == null) null else Point2D(
						if (pt.x.isFinite()) pt.x else 0f,
						if (pt.y.isFinite()) pt.y else 0f
					)
				}?.toMutableList(),
				color = s.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
				fill = s.fill,
				fillColor = s.fillColor?.takeIf { it.isNotBlank() },
				name = s.name ?: "",
				showLabel = s.showLabel,
				orientation = s.orientation?.takeIf { it.isNotBlank() } ?: "0",
				rotation = if (s.rotation.isFinite()) s.rotation else 0f,
				lineWidth = if (s.lineWidth.isFinite() && s.lineWidth >= 0f) s.lineWidth else 3f,
				groupId = s.groupId?.takeIf { it.isNotBlank() },
				userId = s.userId
			)
		}?.toMutableList() ?: mutableListOf(),
		photos = (photos as? List<PhotoAnnotation?>)?.mapNotNull { ph ->
			if (ph == null) null else PhotoAnnotation(
				x = if (ph.x.isFinite()) ph.x else 0f,
				y = if (ph.y.isFinite()) ph.y else 0f,
				url = ph.url ?: "",
				localPath = ph.localPath,
				caption = ph.caption ?: "",
				scale = if (ph.scale.isFinite() && ph.scale > 0f) ph.scale else 1f,
				rotation = if (ph.rotation.isFinite()) ph.rotation else 0f,
				groupId = ph.groupId?.takeIf { it.isNotBlank() },
				userId = ph.userId
			)
		}?.toMutableList() ?: mutableListOf(),
		showLegend = showLegend
	)

	/**
	 * 深拷贝：结果与 sanitize() 相同，所有列表和元素均为新对象，数值为稳定态。
	 */
	fun deepCopy(): PageAnnotations = sanitize()
}
