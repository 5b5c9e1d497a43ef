/*
 * Converts DrawingRecord.annotationsData to and from page-keyed annotations. The stored form is
 * {"pages": {"1": PageAnnotations, ...}}, pages numbered from 1.
 */
package com.norvaza.app.model

import com.google.gson.Gson
import com.google.gson.JsonParser

object AnnotationsEnvelope {
    private val gson = Gson()

    /** Empty for null, blank or unreadable JSON; each page comes back sanitized. */
    fun parse(json: String?): MutableMap<Int, PageAnnotations> {
        val result = mutableMapOf<Int, PageAnnotations>()
        if (json.isNullOrBlank()) return result
        val pages = runCatching { JsonParser.parseString(json).asJsonObject.getAsJsonObject("pages") }.getOrNull()
            ?: return result
        for ((key, value) in pages.entrySet()) {
            val page = key.toIntOrNull() ?: continue
            val ann = runCatching { gson.fromJson(value, PageAnnotations::class.java) }.getOrNull() ?: continue
            result[page] = ann.sanitize()
        }
        return result
    }

    fun serialize(pages: Map<Int, PageAnnotations>): String =
        gson.toJson(mapOf("pages" to pages.toSortedMap().mapKeys { it.key.toString() }))

    /**
     * Takes what changed in the cloud copy since the base (elements added or removed by another
     * writer) into the local pages. The Int is the number of such teammate changes merged in.
     * Without a cloud copy the local pages are returned unchanged.
     */
    fun threeWayMerge(
        baseJson: String?,
        cloudJson: String?,
        localPages: Map<Int, PageAnnotations>
    ): Pair<Map<Int, PageAnnotations>, Int> {
        if (cloudJson.isNullOrBlank()) return localPages to 0
        val basePages = parse(baseJson)
        val cloudPages = parse(cloudJson)
        var merged = 0
        val result = mutableMapOf<Int, PageAnnotations>()
        for (page in (localPages.keys + cloudPages.keys).toSortedSet()) {
            val base = basePages[page] ?: PageAnnotations()
            val cloud = cloudPages[page] ?: PageAnnotations()
            val local = localPages[page]?.sanitize() ?: PageAnnotations(showLegend = cloud.showLegend)
            fun <T> mergeList(baseList: List<T>, cloudList: List<T>, localList: MutableList<T>) {
                val added = cloudList.toMutableList().apply { baseList.forEach { remove(it) } }
                val removed = baseList.toMutableList().apply { cloudList.forEach { remove(it) } }
                removed.forEach { if (localList.remove(it)) merged++ }
                added.forEach { if (it !in localList) { localList.add(it); merged++ } }
            }
            mergeList(base.pins, cloud.pins, local.pins)
            mergeList(base.texts, cloud.texts, local.texts)
            mergeList(base.shapes, cloud.shapes, local.shapes)
            mergeList(base.photos, cloud.photos, local.photos)
            result[page] = local
        }
        return result to merged
    }
}
