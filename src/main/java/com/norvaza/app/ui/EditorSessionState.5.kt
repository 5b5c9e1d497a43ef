/*
 * Holds the editor's element-selection and snapping helpers, which work over the pins, texts,
 * shapes and photos of activePageAnnotations and refer to each element by a SelectedElementRef of
 * a type string and a list index. Alignment snapping picks an anchor line from precomputed
 * ElementGeometry centers, while the traversal helpers walk those lists backwards to step to the
 * previous element of the same kind. The grouping helpers turn one ref into its logical unit (an
 * explicit group or a chain of connected line shapes). The effective selection builds on them and
 * prefers the multi-selection over the single selectedElement.
 */
package com.norvaza.app.ui

import kotlin.math.abs
import kotlin.math.hypot

class EditorSessionState {

    /**
     * Returns the anchor element to snap to plus every element on the same axis line, or null when
     * nothing lies within maxTol. When isHorizontal is true it compares centerY values, because
     * the elements share a horizontal line; otherwise it compares centerX.
     */
    fun findBestAxisAlignment(
        targetCx: Float,
        targetCy: Float,
        candidates: List<ElementGeometry>,
        isHorizontal: Boolean,
        maxTol: Float
    ): Pair<ElementGeometry, List<ElementGeometry>>? {
        // Non-finite target coordinates or an empty list end the search at once, so hypot and abs
        // below never see NaN targets.
        if (!targetCx.isFinite() || !targetCy.isFinite() || candidates.isEmpty()) return null
        
        // Candidates within the given tolerance on the respective axis
        val lineCandidates = candidates.filter { other ->
            if (!other.centerX.isFinite() || !other.centerY.isFinite()) return@filter false
            val axisDiff = if (isHorizontal) abs(other.centerY - targetCy) else abs(other.centerX - targetCx)
            axisDiff <= maxTol
        }
        if (lineCandidates.isEmpty()) return null
        
        // Count how many elements are on the exact same strict axis line (to prioritize multi-point lines!)
        fun getLineCount(target: ElementGeometry): Int {
            // Counts over all candidates, not just those within tolerance, and the element itself
            // is included, so a count of 2 means one other element shares its line within 3.5.
            return candidates.count { other ->
                val axisDiff = if (isHorizontal) abs(other.centerY - target.centerY) else abs(other.centerX - target.centerX)
                axisDiff <= 3.5f
            }
        }
        
        // Score each line candidate: Strongly favor strict lines with >= 2 elements to perfectly align multiple parallel pins/texts!
        fun score(a: ElementGeometry): Double {
            val lineCount = getLineCount(a)
            val axDiff = if (isHorizontal) abs(a.centerY - targetCy).toDouble() else abs(a.centerX - targetCx).toDouble()
            val totalDist = hypot((a.centerX - targetCx).toDouble(), (a.centerY - targetCy).toDouble())
            // Bonus for lines that already hold multiple elements
            val lineCountBonus = if (lineCount >= 2) 5.0 + (lineCount.coerceAtMost(10) * 0.25) else 0.0
            // The axis offset dominates, and total distance only breaks ties. Example: a candidate
            // 2 units off whose line holds 3 elements gets bonus 5 + 0.75 = 5.75 and scores about
            // (2 - 5.75) * 1000 = -3750. That beats a lone candidate exactly on the axis, which
            // scores about 0. The bonus is capped at 7.5 by coerceAtMost(10).
            return (axDiff - lineCountBonus) * 1000.0 + totalDist * 0.001
        }
        
        // The lowest score wins, so a populated line within maxTol is preferred to a closer empty
        // one.
        val closestInLine = lineCandidates.minByOrNull { score(it) } ?: return null
        
        // Find all elements sharing the strict exact line (within 3.5f tolerance)
        val linePeers = candidates.filter { other ->
            val axisDiff = if (isHorizontal) abs(other.centerY - closestInLine.centerY) else abs(other.centerX - closestInLine.centerX)
            axisDiff <= 3.5f
        }
        
        // Prioritize the element closest to the target point as the primary snapping anchor for X or Y alignment
        val primaryAnchor = linePeers.minByOrNull { 
            hypot((it.centerX - targetCx).toDouble(), (it.centerY - targetCy).toDouble())
        } ?: closestInLine
        
        return Pair(primaryAnchor, linePeers)
    }

    /**
     * Finds the previous element of the same kind, first by index order and then, if that fails,
     * by spatial proximity.
     */
    fun findPreviousSameTypeGeometry(currentRef: SelectedElementRef?, kindKeyOverride: String? = null): ElementGeometry? {
        // The override takes priority over the current element's kindKey, and the method returns
        // null when neither yields a kind.
        val targetKind = kindKeyOverride ?: currentRef?.let { getElementGeometry(it)?.kindKey } ?: return null
        val currentGeo = currentRef?.let { getElementGeometry(it) }
        
        val nxt = when {
            targetKind.startsWith("shape:") -> {
                val sT = targetKind.removePrefix("shape:")
                // The search starts just before the current shape only when the current ref is
                // itself a shape. Otherwise it starts from the end of the list. At index 0 the
                // range is empty and the spatial fallback runs.
                val startIdx = if (currentRef?.type == "shape") currentRef.index - 1 else activePageAnnotations.shapes.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val sh = activePageAnnotations.shapes.getOrNull(i)
                    if (sh != null && sh.type == sT) {
                        found = getShapeGeometry(sh, i)
                        break
                    }
                }
                found
            }
            targetKind.startsWith("pin:") -> {
                val tB = targetKind.removePrefix("pin:")
                val startIdx = if (currentRef?.type == "pin") currentRef.index - 1 else activePageAnnotations.pins.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val p = activePageAnnotations.pins.getOrNull(i)
                    if (p != null && p.baseType == tB) {
                        found = getElementGeometry(SelectedElementRef("pin", i))
                        break
                    }
                }
                // If no earlier pin has the same baseType, the first pin at or below startIdx is
                // taken regardless of its type.
                if (found == null) {
                    for (i in startIdx downTo 0) {
                        if (i in activePageAnnotations.pins.indices) {
                            found = getElementGeometry(SelectedElementRef("pin", i))
                            break
                        }
                    }
                }
                found
            }
            targetKind == "text" -> {
                val startIdx = if (currentRef?.type == "text") currentRef.index - 1 else activePageAnnotations.texts.lastIndex
                // Texts and photos are not matched by subtype, so only the single immediately
                // preceding index is tried.
                if (startIdx in activePageAnnotations.texts.indices) getElementGeometry(SelectedElementRef("text", startIdx)) else null
            }
            targetKind == "photo" -> {
                val startIdx = if (currentRef?.type == "photo") currentRef.index - 1 else activePageAnnotations.photos.lastIndex
                if (startIdx in activePageAnnotations.photos.indices) getElementGeometry(SelectedElementRef("photo", startIdx)) else null
            }
            else -> null
        }
        if (nxt != null) return nxt
        
        // Fallback: spatially find the closest same-type item anywhere
        val candidates = getAllSameTypeGeometries(currentRef, targetKind)
        if (candidates.isEmpty()) return null
        
        // With a current position the nearest center wins; without one the last candidate is used.
        return if (currentGeo != null) {
            candidates.minByOrNull { hypot((it.centerX - currentGeo.centerX).toDouble(), (it.centerY - currentGeo.centerY).toDouble()) }
        } else {
            candidates.lastOrNull()
        }
    }

    /**
     * A blank groupId is reported as null, so callers treat it as ungrouped.
     */
    fun getGroupIdOf(ref: SelectedElementRef): String? {
        return when (ref.type) {
            "pin" -> activePageAnnotations.pins.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "text" -> activePageAnnotations.texts.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "photo" -> activePageAnnotations.photos.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            "shape" -> activePageAnnotations.shapes.getOrNull(ref.index)?.groupId?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * Scans all four lists in full, so the cost grows with page size. A blank id yields an empty
     * set rather than matching every ungrouped element.
     */
    fun getGroupMembers(groupId: String): Set<SelectedElementRef> {
        if (groupId.isBlank()) return emptySet()
        val res = mutableSetOf<SelectedElementRef>()
        activePageAnnotations.pins.forEachIndexed { i, p -> if (p.groupId == groupId) res.add(SelectedElementRef("pin", i)) }
        activePageAnnotations.texts.forEachIndexed { i, t -> if (t.groupId == groupId) res.add(SelectedElementRef("text", i)) }
        activePageAnnotations.shapes.forEachIndexed { i, s -> if (s.groupId == groupId) res.add(SelectedElementRef("shape", i)) }
        activePageAnnotations.photos.forEachIndexed { i, p -> if (p.groupId == groupId) res.add(SelectedElementRef("photo", i)) }
        return res
    }

    /**
     * An explicit group takes precedence over line clustering. A ref whose shape index is out of
     * range comes back unchanged.
     */
    fun expandRefToLogicalUnit(ref: SelectedElementRef): Set<SelectedElementRef> {
        val gId = getGroupIdOf(ref)
        if (!gId.isNullOrBlank()) {
            val explicit = getGroupMembers(gId)
            if (explicit.isNotEmpty()) return explicit
        }
        if (ref.type == "shape") {
            val sh = activePageAnnotations.shapes.getOrNull(ref.index) ?: return setOf(ref)
            // Point-less line shapes may be chained into a connected cluster
            if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
                val cluster = findConnectedLineCluster(ref.index)
                if (cluster.size > 1) {
                    return cluster.map { SelectedElementRef("shape", it) }.toSet()
                }
            }
        }
        return setOf(ref)
    }

    /**
     * A non-empty multi-selection takes precedence. Refs whose index falls outside its list, or
     * whose type is unknown, are dropped.
     */
    fun getEffectiveSelectedElements(): Set<SelectedElementRef> {
        return if (multiSelectedElements.isNotEmpty()) {
            multiSelectedElements.filter { ref ->
                when (ref.type) {
                    "pin" -> ref.index in activePageAnnotations.pins.indices
                    "text" -> ref.index in activePageAnnotations.texts.indices
                    "photo" -> ref.index in activePageAnnotations.photos.indices
                    "shape" -> ref.index in activePageAnnotations.shapes.indices
                    else -> false
                }
            }.toSet()
        } else {
            val ref = selectedElement ?: return emptySet()
            val gId = getGroupIdOf(ref)
            if (!gId.isNullOrBlank()) {
                val explicit = getGroupMembers(gId)
                // A group with only one member does not widen the selection, so the single ref is
                // returned instead.
                if (explicit.size >= 2) return explicit
            }
            setOf(ref)
        }
    }
}
