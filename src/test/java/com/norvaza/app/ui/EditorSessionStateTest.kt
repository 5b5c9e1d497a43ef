/*
 * Unit tests that call EditorSessionState's editing methods directly on a session holding one page
 * of annotations, then read results from activePageAnnotations and allPagesAnnotations. They cover
 * undo and redo, grouping, merging lines into a polygon, breaking a rectangle and cloning a pin.
 * Robolectric supplies the application context that the BlueprintPdfEngine is built with.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditorSessionStateTest {
    private fun session(page: PageAnnotations) = EditorSessionState(
        BlueprintPdfEngine(RuntimeEnvironment.getApplication()), "", mapOf(1 to page), null, "copy"
    )
    /**
     * Pins sit along y = 50 at x = 0, 100, 200, and so on, and their types name them, so order can
     * be checked by type.
     */
    private fun pins(vararg names: String) =
        PageAnnotations(pins = names.mapIndexed { i, n -> PinAnnotation(x = 100f * i, y = 50f, type = n) }.toMutableList())
    private fun line(x: Float, y: Float, x2: Float, y2: Float) = ShapeAnnotation("line", x, y, x2, y2)
    private fun EditorSessionState.pinNames() = activePageAnnotations.pins.map { it.type }

    @Test
    fun undoAndRedoStepBackAndForthOneEditAtATime() {
        val s = session(pins("A", "B", "C"))
        assertEquals(listOf("A", "B", "C"), s.pinNames())
        // Each delete removes whatever is at index 0, so A goes and then B, giving two separate
        // history steps.
        s.selectedElement = SelectedElementRef("pin", 0); s.deleteSelectedElements()
        s.selectedElement = SelectedElementRef("pin", 0); s.deleteSelectedElements()
        assertEquals(listOf("C"), s.pinNames())
        s.performUndo()
        assertEquals(listOf("B", "C"), s.pinNames())
        // Undo updates the stored page map as well as the active page.
        assertEquals(listOf("B", "C"), s.allPagesAnnotations.getValue(1).pins.map { it.type })
        // Three undos in all return to the start; redo then replays the deletes one at a time.
        s.performUndo(); s.performUndo()
        assertEquals(listOf("A", "B", "C"), s.pinNames())
        s.performRedo()
        assertEquals(listOf("B", "C"), s.pinNames())
        s.performRedo(); s.performRedo()
        assertEquals(listOf("C"), s.pinNames())
        s.performUndo()
        assertEquals(listOf("B", "C"), s.allPagesAnnotations.getValue(1).pins.map { it.type })
    }

    @Test
    fun groupingSelectsAsOneUngroupingSplitsAndDeletingRemovesTheGroup() {
        val s = session(pins("A", "B", "C"))
        s.multiSelectedElements = setOf(SelectedElementRef("pin", 0))
        // A single element cannot form a group.
        assertFalse(s.groupCurrentSelection())
        s.multiSelectedElements = setOf(SelectedElementRef("pin", 0), SelectedElementRef("pin", 2))
        assertTrue(s.groupCurrentSelection())
        val ids = s.activePageAnnotations.pins.map { it.groupId }
        assertTrue(ids[0]!!.startsWith("grp_"))
        // Both members get the same grp_ id, while the unselected pin B keeps none.
        assertEquals(listOf(ids[0], null, ids[0]), ids)
        assertTrue(s.isSelectionGrouped())
        assertEquals(setOf(SelectedElementRef("pin", 0), SelectedElementRef("pin", 2)), s.getEffectiveSelectedElements())

        // Deleting the grouped selection removes both members, leaving only B.
        s.deleteSelectedElements()
        assertEquals(listOf("B"), s.pinNames())
        s.performUndo()
        // After undo, selecting just pin 2 and ungrouping also clears the id on pin 0, its group
        // partner.
        s.selectedElement = SelectedElementRef("pin", 2)
        assertTrue(s.ungroupCurrentSelection())
        assertEquals(listOf(null, null, null), s.activePageAnnotations.pins.map { it.groupId })
        assertFalse(s.isSelectionGrouped())
    }

    @Test
    fun fourLinesClosingARingBecomeOnePolygon() {
        // Four drawn sides of a square merge into one polygon with four corners.
        val square = PageAnnotations(shapes = mutableListOf(
            line(0f, 0f, 100f, 0f), line(100f, 0f, 100f, 100f), line(100f, 100f, 0f, 100f), line(0f, 100f, 0f, 0f)
        ))
        val s = session(square)
        // Starting from shape 0, the four lines that each end where the next begins are replaced
        // by one polygon, which becomes the selection.
        assertTrue(s.tryCloseSealedClusterIntoPolygon(0, 8f))
        val poly = s.activePageAnnotations.shapes.single()
        assertEquals("polygon", poly.type)
        assertEquals(4, poly.points!!.size)
        assertEquals(SelectedElementRef("shape", 0), s.selectedElement)

        // Three lines and a new fourth one closing the gap.
        val u = session(PageAnnotations(shapes = mutableListOf(
            line(0f, 0f, 100f, 0f), line(100f, 0f, 100f, 100f), line(100f, 100f, 0f, 100f)
        )))
        // The new line runs from (0,100), where the third line ends, to (0,2), 2 units from where
        // the first begins, so it closes a loop through the three stored lines.
        val loop = u.findClosableLineLoop(Offset(0f, 100f), Offset(0f, 2f), 8f, 8f)
        assertNotNull(loop)
        assertEquals(setOf(0, 1, 2), loop!!.shapeIndices.toSet())
        // The merge returns the polygon's index, 0, and the polygon is the only shape left.
        assertEquals(0, u.mergeClosedLineLoopIntoPolygon(loop, "#000000", false, 3f, null))
        assertEquals(4, u.activePageAnnotations.shapes.single().points!!.size)
    }

    @Test
    fun breakingARectangleOpensItAtTheTappedEdgeOrCorner() {
        val rect = PageAnnotations(shapes = mutableListOf(ShapeAnnotation("rect", 0f, 0f, 200f, 100f)))
        val s = session(rect)
        // A tap at the middle of the top edge turns the rectangle into four lines and splits the
        // top one, five lines in all.
        assertTrue(s.breakShapeAtPoint(Offset(100f, 0f)))
        val lines = s.activePageAnnotations.shapes
        assertEquals(List(5) { "line" }, lines.map { it.type })
        // The top edge is cut into two pieces with a 28-unit gap around the tap.
        val top = lines.filter { it.y == 0f && it.y2 == 0f }.map { it.x to it.x2 }
        // The gap is centred on the tap: 100 − 14 = 86 and 100 + 14 = 114.
        assertEquals(listOf(0f to 86f, 114f to 200f), top)

        val c = session(PageAnnotations(shapes = mutableListOf(ShapeAnnotation("rect", 0f, 0f, 200f, 100f))))
        // A tap at (2,2) lands near the top-left corner, so the rectangle opens there into just
        // its four edges.
        assertTrue(c.breakShapeAtPoint(Offset(2f, 2f)))
        assertEquals(4, c.activePageAnnotations.shapes.size)
        // The two edges meeting at the corner each lose 16 units there.
        assertEquals(16f, c.activePageAnnotations.shapes.first { it.y == 0f && it.y2 == 0f }.x, 0.01f)
        assertEquals(16f, c.activePageAnnotations.shapes.first { it.x == 0f && it.x2 == 0f }.y2, 0.01f)
        // A tap away from every shape breaks nothing and returns false.
        assertFalse(c.breakShapeAtPoint(Offset(500f, 500f)))
    }

    @Test
    fun cloningAPinNumbersItAfterItsSourceAndFollowsThePreviousSpacing() {
        val page = PageAnnotations(pins = mutableListOf(
            PinAnnotation(x = 100f, y = 200f, type = "A1"), PinAnnotation(x = 160f, y = 205f, type = "A2")
        ))
        val s = session(page)
        s.selectedElement = SelectedElementRef("pin", 1)
        // The step from A1 to A2 is (60, 5). The clone lands at x = 160 + 60 = 220 and is named
        // A3, while A2 is aligned with A1 at y = 200, which the horizontal guide reports.
        s.cloneSelectedElement()
        val clone = s.activePageAnnotations.pins[2]
        assertEquals("A3", clone.type)
        assertEquals(220f to 200f, clone.x to clone.y)
        assertEquals(200f, s.activePageAnnotations.pins[1].y)
        assertEquals(SelectedElementRef("pin", 2), s.selectedElement)
        assertTrue(s.smartAlignmentGuide!!.isHorizontalAlign)
        s.performUndo()
        // One undo both removes the clone and puts A2 back at y = 205.
        assertEquals(listOf(205f), s.activePageAnnotations.pins.drop(1).map { it.y })

        val lone = session(pins("P9"))
        lone.selectedElement = SelectedElementRef("pin", 0)
        lone.cloneSelectedElement()
        // With a single pin there is no previous spacing, yet the name still advances from P9 to
        // P10, past a digit boundary.
        assertEquals(listOf("P9", "P10"), lone.pinNames())
    }
}
