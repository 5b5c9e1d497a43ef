/*
 * Robolectric UI tests of the editor in MainActivity, each built on openPdf: it writes a small PDF
 * whose pages are solid colours, stores it as a drawing through the activity's DrawingsViewModel,
 * taps it in the list and waits until the canvas centre shows page 1's colour. Tests then work the
 * editor through its menu and top bar. Results are checked in three ways: pixels sampled from a
 * drawing of the activity's view, annotations parsed from the drawing records the view model
 * holds, and files written under the cache directory. Rendering, saving and exporting finish
 * asynchronously, so checks poll through waitFor rather than asserting at once.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.norvaza.app.MainActivity
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.TextAnnotation
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorScreenTest {
    /**
     * Not registered as a rule itself: the chain below wraps it inside freshStatics, so whatever
     * freshStatics sets up is in place before the activity starts and stays until after it is torn
     * down.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshStatics).around(rule)

    /**
     * Looked up from the activity's ViewModelProvider on each use; the provider hands back the
     * same DrawingsViewModel while the activity lives, so the test and the screen share one state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DrawingsViewModel::class.java]

    /**
     * Page 1 with a single text annotation; the tests that pass it check that this text survives
     * Save, Save As and the package round trip.
     */
    private val seeded = AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(texts = mutableListOf(TextAnnotation(text = "A-101")))))

    /** Writes a PDF with one filled page per colour, stores it as a drawing and opens it from the list. */
    private fun openPdf(name: String, vararg colors: Int, annotations: String? = null): DrawingRecord {
        val file = File(rule.activity.filesDir, "$name.pdf")
        PDDocument().use { doc ->
            colors.forEach { c ->
                val page = PDPage(PDRectangle(200f, 150f))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    // Unpacks a 0xRRGGBB int into PDF colour fractions; for RED 0xE02020 that
                    // gives 224/255 ≈ 0.88 red and 32/255 ≈ 0.13 for green and blue.
                    it.setNonStrokingColor((c shr 16 and 255) / 255f, (c shr 8 and 255) / 255f, (c and 255) / 255f)
                    // The rectangle covers the whole page, so a sample from the middle of any
                    // rendering of the page shows its colour.
                    it.addRect(0f, 0f, 200f, 150f)
                    it.fill()
                }
            }
            doc.save(file)
        }
        // Takes the selected project; when none is selected, the condition compares each id with
        // itself and so takes the first project. If there are no projects, first throws.
        val project = vm.projects.first { it.id == (vm.selectedProjectId ?: it.id) }
        // The bp_ prefix on localId lets later tests tell the seeded record apart from copies and
        // imports, which must get another id.
        val record = DrawingRecord(
            localId = "bp_$name", name = name, projectId = project.id, projectName = project.name,
            localFilePath = file.path, annotationsData = annotations
        )
        // The store and the drawings list are changed on the UI thread; putting the record at the
        // head of the list makes its name appear for the click below.
        rule.runOnUiThread {
            vm.localStore.upsertLocalDrawing(record)
            vm.drawings = listOf(record) + vm.drawings
        }
        rule.onNodeWithText(name).performClick()
        waitFor { isColor(centrePixel(), colors[0]) }
        return record
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(60_000, condition)

    /** The pixel at the middle of the editor canvas, from a drawing of the app's view. */
    private fun centrePixel(): Int {
        // Waits for idle first, so the canvas bounds and the drawn view match the latest frame.
        rule.waitForIdle()
        val bounds = rule.onNodeWithTag("editorCanvas").fetchSemanticsNode().boundsInRoot
        // The first child of the content view holds the Compose hierarchy, whose root is what
        // boundsInRoot is measured from, so the bitmap and the bounds line up.
        val view = rule.activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        return shot.getPixel(bounds.center.x.toInt(), bounds.center.y.toInt())
    }

    private fun isColor(pixel: Int, rgb: Int) =
        listOf(16, 8, 0).all { Math.abs((pixel shr it and 255) - (rgb shr it and 255)) < 40 }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** Opens the menu (left open; taps still reach the screen below) and looks for an entry. */
    private fun menuHas(item: String): Boolean {
        rule.onNodeWithContentDescription("Menu").performClick()
        // runCatching turns a failed assertExists into false instead of failing the test.
        return runCatching { rule.onNodeWithText(item).assertExists() }.isSuccess
    }

    /**
     * Parses the stored annotationsData of the named drawing into its page-number-to-annotations
     * map; first throws if no drawing has that name.
     */
    private fun storedPages(name: String) =
        AnnotationsEnvelope.parse(vm.drawings.first { it.name == name }.annotationsData)

    @Test
    fun opensPdfDrawingAndShowsItsPageWithSavedAnnotations() {
        val opened = openPdf("plan", RED, annotations = seeded)
        assertTrue(isColor(centrePixel(), RED))
        menu("Save")
        // Save finishing is read from the active drawing becoming a different record object with
        // the same localId, so the annotations read below are the saved ones.
        waitFor { vm.activeEditingDrawing !== opened && vm.activeEditingDrawing?.localId == opened.localId }
        assertEquals("A-101", storedPages("plan").getValue(1).texts.single().text)
    }

    @Test
    fun nextPageShowsPageTwoAndKeepsEachPagesAnnotations() {
        openPdf("twopage", RED, BLUE)
        rule.onNodeWithText("1 / 2").assertExists()
        // Turns the legend on for page 1 only. After moving to page 2 the menu offers to show it,
        // and back on page 1 it offers to hide it, so the setting is held per page.
        rule.onNodeWithText("Legend").performClick()
        rule.onNodeWithText("Next ▶").performClick()
        waitFor { isColor(centrePixel(), BLUE) }
        rule.onNodeWithText("2 / 2").assertExists()
        assertTrue(menuHas("Show Symbol Legend"))
        rule.onNodeWithText("◀ Prev").performClick()
        waitFor { isColor(centrePixel(), RED) }
        assertTrue(menuHas("Hide Symbol Legend"))
    }

    @Test
    fun saveThenReopenKeepsTheEdit() {
        openPdf("site", RED, annotations = seeded)
        menu("Show Symbol Legend")
        menu("Save")
        // Closing waits for the stored page 1 to carry showLegend, so the reopened drawing is read
        // from saved data.
        waitFor { storedPages("site")[1]?.showLegend == true }
        menu("Close Drawing")
        rule.onNodeWithText("site").performClick()
        waitFor { isColor(centrePixel(), RED) }
        assertTrue(menuHas("Hide Symbol Legend"))
        assertEquals("A-101", storedPages("site").getValue(1).texts.single().text)
    }

    @Test
    fun saveAsMakesANewDrawingAndOpensIt() {
        openPdf("base", RED, annotations = seeded)
        menu("Save As…")
        rule.onNodeWithText("base (Annotated)").assertExists()
        rule.onNodeWithText("Save").performClick()
        waitFor { vm.activeEditingDrawing?.name == "base (Annotated)" }
        val copy = vm.drawings.first { it.name == "base (Annotated)" }
        assertTrue(copy.localId != "bp_base")
        assertEquals("A-101", AnnotationsEnvelope.parse(copy.annotationsData).getValue(1).texts.single().text)
    }

    @Test
    fun saveToFileWritesANexdrawThatImportsBack() {
        openPdf("pkg", RED, annotations = seeded)
        menu("Save to File")
        // Robolectric records the activity started for a result; here the app asks for a new
        // document named after the drawing.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("pkg.nexdraw", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Deleted first, so the banner check and the later import can only pass on a file the app
        // wrote.
        val out = File(rule.activity.cacheDir, "pkg.nexdraw").apply { delete() }
        // Answers the request as the document picker would, handing back a file URI, on the UI
        // thread.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out))) }
        waitFor { vm.statusBannerMessage?.startsWith("Saved \"pkg.nexdraw\"") == true }
        val before = vm.drawings.size
        rule.runOnUiThread { vm.importNexDrawPackage(Uri.fromFile(out), null, false) }
        waitFor { vm.drawings.size == before + 1 }
        // The import is expected at the head of the list, as a new record whose copied file is not
        // empty.
        val imported = vm.drawings.first()
        assertTrue(imported.localId != "bp_pkg")
        assertEquals("A-101", AnnotationsEnvelope.parse(imported.annotationsData).getValue(1).texts.single().text)
        assertTrue(File(imported.localFilePath!!).length() > 0)
    }

    @Test
    fun exportsAllPagesThisPageAndPng() {
        openPdf("set", RED, BLUE)
        val exports = File(rule.activity.cacheDir, "exports")
        menu("Save Printable PDF…")
        waitFor { vm.statusBannerMessage == "Exported set_full_set.pdf" }
        // The printable PDF keeps both pages, while the single-page export, whose menu label names
        // the current page, holds one.
        PDDocument.load(File(exports, "set_full_set.pdf")).use { assertEquals(2, it.numberOfPages) }
        menu("Export This Page (1 / 2) as PDF…")
        waitFor { vm.statusBannerMessage == "Exported set.pdf" }
        PDDocument.load(File(exports, "set.pdf")).use { assertEquals(1, it.numberOfPages) }
        menu("Share Annotated PNG…")
        waitFor { vm.statusBannerMessage == "Exported set.png" }
        val png = BitmapFactory.decodeFile(File(exports, "set.png").path)
        // The PNG keeps the 200:150 page ratio to within 0.01 and shows page 1's red in its
        // middle.
        assertEquals(200f / 150f, png.width.toFloat() / png.height, 0.01f)
        assertTrue(isColor(png.getPixel(png.width / 2, png.height / 2), RED))
    }

    @Test
    fun printSpoolsEveryPage() {
        openPdf("sheets", RED, BLUE)
        menu("Print…")
        waitFor { vm.statusBannerMessage == "Printing \"sheets\" (2 pages)" }
        PDDocument.load(File(rule.activity.cacheDir, "print-spool/sheets.pdf")).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun undoThenRedoOfADrawnLine() {
        openPdf("hist", RED)
        rule.onNodeWithText("➖ Line").performScrollTo().performClick()
        // Draws from the canvas centre 100 pixels right and 40 down, over 400 ms.
        rule.onNodeWithTag("editorCanvas").performTouchInput { swipe(center, center + Offset(100f, 40f), 400) }
        // Each call saves and waits until page 1 stores n shapes, so the line, its undo and its
        // redo are each checked in saved data: 1, then 0, then 1.
        val saved = { n: Int -> menu("Save"); waitFor { storedPages("hist")[1]?.shapes?.size == n } }
        saved(1)
        menu("Show Page History")
        rule.onNodeWithText("Undo").performClick()
        saved(0)
        rule.onNodeWithText("Redo").performClick()
        saved(1)
    }

    @Test
    fun topBarLegendToggleIsUndoable() {
        openPdf("legend", RED)
        rule.onNodeWithText("Legend").performClick()
        assertTrue(menuHas("Hide Symbol Legend"))
        menu("Show Page History")
        rule.onNodeWithText("Undo").performClick()
        // After Undo the menu offers Show again, so the top bar toggle went into the page history.
        assertTrue(menuHas("Show Symbol Legend"))
    }

    private companion object {
        /**
         * 0xRRGGBB colours whose red and blue bytes each differ by 192, far beyond isColor's
         * tolerance, so the two pages cannot be mistaken for each other.
         */
        const val RED = 0xE02020
        const val BLUE = 0x2040E0
    }
}
