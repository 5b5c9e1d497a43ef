/*
 * Tests the three-way merge of annotation maps: the base, cloud and local pages go in, and a
 * merged map plus a count of teammate changes come out.
 */
package com.norvaza.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AnnotationsEnvelopeTest {
    private fun page(vararg texts: String) = PageAnnotations(texts = texts.map { TextAnnotation(text = it) }.toMutableList())

    @Test
    fun threeWayMergeTakesTeammateAdditionsAndDeletionsAndKeepsLocalEdits() {
        val base = AnnotationsEnvelope.serialize(mapOf(1 to page("a", "b")))
        val cloud = AnnotationsEnvelope.serialize(mapOf(1 to page("a", "c"), 2 to page("d")))
        val (merged, count) = AnnotationsEnvelope.threeWayMerge(base, cloud, mapOf(1 to page("a", "b", "local")))
        // b was removed in the cloud and is dropped, the local addition stays, the cloud's c
        // follows it, and cloud-only page 2 is added. The expected count of 3 matches c, d and the
        // removal of b.
        assertEquals(listOf("a", "local", "c"), merged.getValue(1).texts.map { it.text })
        assertEquals(listOf("d"), merged.getValue(2).texts.map { it.text })
        assertEquals(3, count)
        assertEquals(merged, AnnotationsEnvelope.parse(AnnotationsEnvelope.serialize(merged)))
        // With no cloud copy, nothing is counted.
        assertEquals(0, AnnotationsEnvelope.threeWayMerge(base, null, mapOf(1 to page("x"))).second)
    }
}
