/*
 * UI tests of the editor's tools, run on a fixed 900dp by 1100dp mdpi screen so the canvas size
 * and touch mapping stay predictable. Most tests open a white 900×600 PNG. The PDF text test
 * builds its own PDF and resets pageW and pageH to the rendered page's size before any touch.
 * Touches are given in page pixels and turned into canvas points by at(). Each check reads page 1
 * back through saved(), so every check must follow an edit that changes the stored data.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.norvaza.app.MainActivity
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.util.Matrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drives the editor's tools through MainActivity: tool bar chips, touches on the page canvas and
 * the tool dialogs; results are read back from the drawing the menu's Save stores.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h1100dp-mdpi")
class EditorToolsTest {
    /**
     * Not registered as a rule itself: the chain below wraps it inside freshStatics, so
     * freshStatics takes effect before the activity starts.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshStatics).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[DrawingsViewModel::class.java]

    // Page size in pixels: a 900×600 sheet fits a 900-wide canvas at zoom 1.
    private var pageW = 900f
    private var pageH = 600f

    private fun openDrawing(file: File) {
        // Opens a bare record holding only a name and a file path straight into the editor,
        // without going through the drawings list.
        rule.runOnUiThread { vm.openDrawingInEditor(DrawingRecord(name = "Site", localFilePath = file.absolutePath)) }
        rule.waitForIdle()
    }

    private fun openSheet() {
        val file = File(rule.activity.filesDir, "sheet.png")
        // Its size matches the default pageW and pageH, which at() relies on.
        val bmp = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openDrawing(file)
    }

    private fun canvas() = rule.onNodeWithTag("editorCanvas")

    /** Page point to canvas point, as the screen fits the page: centred, whole page visible. */
    private fun at(x: Float, y: Float): Offset {
        val size = canvas().fetchSemanticsNode().size
        // Fit zoom is the smaller of the two ratios. For example, a canvas 900 wide and 1000 tall
        // gives z = min(1, 1.67) = 1, and the sheet's centre (450, 300) maps to the canvas centre
        // (450, 500).
        val z = minOf(size.width / pageW, size.height / pageH)
        return Offset(size.width / 2f + (x - pageW / 2f) * z, size.height / 2f + (y - pageH / 2f) * z)
    }

    /**
     * Chips are labelled with the tool's emoji, a space and its label.
     */
    private fun tool(t: DrawingTool) = chip("${t.iconEmoji} ${t.label}")

    private fun chip(text: String) {
        // Scrolls the chip into view before clicking, so chips outside the visible part of the bar
        // can be reached.
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun drag(vararg pts: Pair<Float, Float>) {
        canvas().performTouchInput {
            // Every point after the first becomes one move event, so a pen drag with four points
            // yields four stored points.
            down(at(pts[0].first, pts[0].second))
            pts.drop(1).forEach { moveTo(at(it.first, it.second)) }
            up()
        }
        rule.waitForIdle()
    }

    private fun tap(x: Float, y: Float) {
        canvas().performTouchInput { click(at(x, y)) }
        rule.waitForIdle()
    }

    /**
     * Picks the editable node matched by the label text and replaces its whole content.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun press(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** Answers the image picker the last click opened with [file]. */
    private fun pickImage(file: File) {
        val shadow = shadowOf(rule.activity)
        // Takes the request the last click recorded and answers it as the picker would, with a
        // file URI.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /** Saves through the editor menu and returns page 1 as stored on the drawing. */
    private fun saved(): PageAnnotations {
        // Save is detected by the stored annotationsData changing and loading ending. The wait
        // lasts at most 5 seconds, so each call must follow an edit.
        val before = vm.activeEditingDrawing?.annotationsData
        rule.onNodeWithContentDescription("Menu").performClick()
        press("Save")
        rule.waitUntil(5_000) { vm.activeEditingDrawing?.annotationsData != before && !vm.isLoading }
        // The status banner would cover the tool bar.
        if (rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().isNotEmpty()) press("OK")
        // getValue throws if the drawing stored nothing for page 1.
        return AnnotationsEnvelope.parse(vm.activeEditingDrawing!!.annotationsData).getValue(1)
    }

    @Test
    fun drawsEachShapeKindWithItsTool() {
        openSheet()
        chip("Shape props on create")
        tool(DrawingTool.PEN); drag(100f to 60f, 150f to 80f, 200f to 60f, 250f to 80f)
        tool(DrawingTool.LINE); drag(100f to 150f, 300f to 150f)
        tool(DrawingTool.ARROW); drag(100f to 250f, 300f to 250f)
        tool(DrawingTool.RULER); drag(100f to 350f, 300f to 350f)
        tool(DrawingTool.RECT); drag(450f to 100f, 600f to 200f)
        tool(DrawingTool.CIRCLE); drag(750f to 300f, 810f to 300f)
        tool(DrawingTool.TRIANGLE); drag(450f to 400f, 600f to 550f)

        val shapes = saved().shapes
        // Shapes are stored in drawing order, one per drag, under each tool's type name.
        assertEquals(listOf("pen", "line", "arrow", "ruler", "rect", "circle", "triangle"), shapes.map { it.type })
        assertEquals(4, shapes[0].points!!.size)
        val rect = shapes[4]
        // Rectangle corners come back in page pixels at the drag's ends.
        assertEquals(listOf(450, 100, 600, 200), listOf(rect.x, rect.y, rect.x2, rect.y2).map { it.roundToInt() })
        // The circle was dragged 60 pixels to the right, and its stored x span is 60 to within one
        // pixel.
        assertEquals(60f, abs(shapes[5].x2 - shapes[5].x), 1f)
    }

    @Test
    fun addsTextPinsWithSuggestedNamesAndPhotos() {
        openSheet()
        val image = File(rule.activity.cacheDir, "site.jpg")
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).let { bmp -> image.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }

        // A tap with the text tool opens the text dialog at that point.
        tool(DrawingTool.TEXT); tap(150f, 150f)
        type("Text", "Door A")
        press("Save Text")

        tool(DrawingTool.PIN); tap(400f, 150f)
        // The suggestion is Pin 1 on a page with no pins, and Pin 2 once one pin is saved.
        rule.onNodeWithText("Suggested: Pin 1").assertExists()
        type("Photo caption", "Frame")
        press("Add Photo"); pickImage(image)
        press("Save Pin")
        tap(600f, 150f)
        rule.onNodeWithText("Suggested: Pin 2").assertExists()
        press("Save Pin")

        tool(DrawingTool.PHOTO); tap(300f, 400f)
        press("Choose Image"); pickImage(image)
        type("Caption", "North wall")
        press("Save Photo")

        val page = saved()
        assertEquals("Door A", page.texts.single().text)
        assertEquals(listOf("Pin 1", "Pin 2"), page.pins.map { it.type })
        val pinPhoto = page.pins[0].photos!!.single()
        assertEquals("Frame", pinPhoto.caption)
        // The pin's photo is kept as a file at its stored localPath.
        assertTrue(File(pinPhoto.localPath!!).exists())
        val photo = page.photos.single()
        assertEquals("North wall", photo.caption)
        // The photo stays at the tapped x to within a pixel.
        assertEquals(300f, photo.x, 1f)
        assertTrue(File(photo.localPath!!).length() > 0)
    }

    @Test
    fun selectsMovesResizesAndRotatesWithSnap() {
        openSheet()
        chip("Shape props on create")
        tool(DrawingTool.RECT); drag(300f to 200f, 500f to 300f)
        tool(DrawingTool.SELECT)
        // A double tap opens the selected shape's properties.
        canvas().performTouchInput { doubleClick(at(400f, 250f)) }
        rule.waitForIdle()
        rule.onNodeWithText("Shape Properties").assertExists()
        press("Cancel")

        // Dragging from the centre by (50, 50) moves the rectangle from 300..500 × 200..300 to
        // 350..550 × 250..350.
        drag(400f to 250f, 425f to 275f, 450f to 300f)
        chip("Resize")
        // A corner drag of (100, 50) from (550, 350) is applied about the centre (450, 300). The
        // half sizes grow from 100 and 50 to 200 and 100, giving 250..650 × 200..400.
        drag(550f to 350f, 600f to 375f, 650f to 400f)
        chip("Rotate")
        // 92° from the start: within 3° of 90°, so it snaps.
        drag(450f to 150f, 560f to 190f, 600f to 305f)

        val rect = saved().shapes.single()
        assertEquals(listOf(250, 200, 650, 400), listOf(rect.x, rect.y, rect.x2, rect.y2).map { it.roundToInt() })
        // Rotation turns the shape about its centre and leaves the corners stored in x, y, x2 and
        // y2 as they were.
        assertEquals(90f, rect.rotation, 0.01f)
    }

    @Test
    fun areaSelectsGroupsDuplicatesAndDeletes() {
        openSheet()
        chip("Shape props on create")
        tool(DrawingTool.RECT)
        drag(100f to 100f, 200f to 200f)
        drag(300f to 100f, 400f to 200f)
        // The marquee from (50, 50) to (450, 250) encloses both rectangles, which span 100..200
        // and 300..400 across and 100..200 down.
        tool(DrawingTool.MULTI_SELECT); drag(50f to 50f, 250f to 150f, 450f to 250f)
        chip("Group")
        chip("Duplicate")
        val duplicated = saved().shapes
        assertEquals(4, duplicated.size)
        // The duplicated pair gets a group id of its own, two ids in all.
        assertEquals(2, duplicated.map { it.groupId }.distinct().size)
        assertTrue(duplicated.all { it.groupId != null })
        // The duplicate stands to the right of the pair's bounds.
        assertTrue(duplicated[2].x > 400f)

        chip("Delete")
        // Delete acts on the selection left by Duplicate, so only the copies go and the originals
        // at x 100 and 300 remain.
        val left = saved().shapes
        assertEquals(listOf(100f, 300f), left.map { it.x })
    }

    @Test
    fun breaksARectangleEdgeThenFlipsAndErasesLines() {
        openSheet()
        chip("Shape props on create")
        tool(DrawingTool.RECT); drag(200f to 200f, 400f to 350f)
        // The tap hits the middle of the top edge, which runs from x 200 to 400 at y 200.
        tool(DrawingTool.BREAK); tap(300f, 200f)
        val shapes = saved().shapes
        // Three whole edges plus the two pieces either side of the gap.
        assertEquals(5, shapes.size)
        assertTrue(shapes.all { it.type == "line" })
        // No remaining line crosses x 300 on the top edge, so the gap is at the tap.
        assertTrue(shapes.none { it.y == 200f && it.y2 == 200f && minOf(it.x, it.x2) < 300f && maxOf(it.x, it.x2) > 300f })

        // The left edge runs upwards from (200,350); flipping turns it downwards.
        tool(DrawingTool.SELECT); tap(200f, 275f)
        chip("Flip")
        // The eraser tap on the right edge at x 400 removes that line, leaving four.
        tool(DrawingTool.ERASER); tap(400f, 275f)
        val left = saved().shapes
        assertEquals(4, left.size)
        assertTrue(left.none { it.x == 400f && it.x2 == 400f })
        assertTrue(left.any { it.x == 200f && it.y == 200f && it.x2 == 200f && it.y2 == 350f })
    }

    @Test
    fun fourLinesSnapAndCloseIntoAPolygon() {
        openSheet()
        tool(DrawingTool.LINE)
        drag(200f to 200f, 400f to 200f)
        // Each next line starts a little off the previous end and snaps onto it; the last closes.
        drag(403f to 202f, 400f to 380f)
        drag(398f to 383f, 200f to 380f)
        drag(202f to 378f, 199f to 203f)
        // Closing the loop opens Shape Properties for the new polygon, which is named Room here.
        rule.onNodeWithText("Shape Properties").assertExists()
        type("Name", "Room")
        press("Apply")

        val polygon = saved().shapes.single()
        assertEquals("polygon", polygon.type)
        assertEquals("Room", polygon.name)
        assertEquals(
            setOf(200 to 200, 400 to 200, 400 to 380, 200 to 380),
            polygon.points!!.map { it.x.roundToInt() to it.y.roundToInt() }.toSet()
        )
    }

    @Test
    fun calibratesTheRulerThenMeasures() {
        openSheet()
        tool(DrawingTool.RULER)
        chip("Calibrate")
        // The calibration line is 300 pixels long.
        drag(100f to 100f, 400f to 100f)
        rule.onNodeWithText("Calibrate Scale").assertExists()
        type("Length (m)", "3")
        // Entering 3 m for 300 pixels sets a scale of 300 / 3 = 100 pixels per metre.
        press("Set Scale")
        rule.waitUntil(2_000) { vm.activeEditingDrawing?.scaleRatio != null }
        assertEquals(100.0, vm.activeEditingDrawing!!.scaleRatio!!, 0.01)

        drag(100f to 50f, 250f to 250f, 400f to 450f)
        // The ruler runs from (100, 50) to (400, 450), √(300² + 400²) = 500 pixels, which reads
        // 5.00 m at 100 pixels per metre.
        rule.onNodeWithText("last 5.00 m", substring = true).assertExists()
        // The calibration line only measured; the ruler drawn after it is the page's one shape.
        assertEquals("ruler", saved().shapes.single().type)
    }

    @Test
    fun replacesAPdfTextRun() {
        val pdf = File(rule.activity.filesDir, "plan.pdf")
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                cs.setNonStrokingColor(1f, 1f, 0f); cs.addRect(80f, 580f, 200f, 44f); cs.fill()
                cs.setNonStrokingColor(0f, 0f, 0f)
                // The baseline starts at (100, 592) in PDF points, where y runs up.
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24f); cs.newLineAtOffset(100f, 592f); cs.showText("PANTRY 3"); cs.endText()
                // A label reading upward from (400, 300).
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24f); cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, 400f, 300f)); cs.showText("NORTH"); cs.endText()
            }
            doc.save(pdf)
        }
        // Renders page 1 through the view model's engine, so pageW and pageH, and with them at(),
        // match the page's pixel size.
        val bmp = runBlocking { vm.pdfEngine.loadBlueprintPage(pdf, 1) }.hiResBitmap
        pageW = bmp.width.toFloat(); pageH = bmp.height.toFloat()
        // Page points (612 × 792, y up) to page pixels.
        val k = pageW / 612f
        // Type 1 widths are in thousandths of the font size, so the string's width in points is
        // its width units / 1000 × 24.
        val textWidth = PDType1Font.HELVETICA.getStringWidth("PANTRY 3") / 1000f * 24f
        openDrawing(pdf)
        tool(DrawingTool.EDIT_PDF_TEXT)
        // Taps the middle of the text as drawn until the page and its text runs have loaded.
        for (attempt in 1..50) {
            // Aims at the middle of the run, 8 points above its baseline at 592.
            tap((100f + textWidth / 2f) * k, (792f - 600f) * k)
            if (rule.onAllNodes(hasText("Replace PDF Text")).fetchSemanticsNodes().isNotEmpty()) break
            Thread.sleep(200)
        }
        type("Replacement", "PANTRY 4")
        press("Transparent background")
        press("Replace")

        val text = saved().texts.single()
        assertEquals("PANTRY 4", text.text)
        assertTrue(text.isPdfReplacement)
        // The replacement is anchored at the run's baseline start and records the original run's
        // width.
        assertEquals(100f * k, text.x, 3f)
        assertEquals((792f - 592f) * k, text.y, 3f)
        assertEquals(textWidth * k, text.origWidth, 3f)
        assertEquals("#ffff00", text.bgColor)

        // Upward text is found where it is drawn, and its replacement turns with it.
        val northWidth = PDType1Font.HELVETICA.getStringWidth("NORTH") / 1000f * 24f
        // Turned by 90°, the run rises from (400, 300) with its glyphs to the left of the
        // baseline. The tap therefore sits 8 points left of x 400 and halfway up the run.
        tap((400f - 8f) * k, (792f - 300f - northWidth / 2f) * k)
        type("Replacement", "SOUTH")
        press("Replace")
        val turned = saved().texts.single { it.text == "SOUTH" }
        assertEquals(400f * k, turned.x, 3f)
        // The replacement keeps the turned run's baseline start.
        assertEquals((792f - 300f) * k, turned.y, 3f)
        // The PDF's 90° turn, counterclockwise with y up, is stored as 270 in the page's y-down
        // pixels.
        assertEquals(270, turned.rotation)
    }
}
