/*
 * Clicks controls by their visible text, waits up to 60 s for banner or list text, and reads state
 * straight from the activity's DrawingsViewModel. System picker launches are answered with file
 * URIs through the shadow activity. Test files are built with PDFBox or Bitmap in the activity's
 * files directory. Every test runs inside freshStatics, which wraps the activity launch.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.norvaza.app.MainActivity
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.TextAnnotation
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Drives the dashboard's jobs through MainActivity: header chips and buttons, the projects
 * drop-down and manager, the drawing list's menu and the system pickers' results.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {
    /**
     * This is not annotated as a rule itself. It runs only inside chain, so it is applied once and
     * inside freshStatics.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshStatics).around(rule)

    /**
     * Looked up on each access, so after the activity is recreated it returns whatever model the
     * new activity holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DrawingsViewModel::class.java]

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Replaces the whole text of the field showing label, so earlier input is not kept.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each page is a blank 300 x 200 pt sheet.
     */
    private fun pdf(name: String, pages: Int) = File(rule.activity.filesDir, "$name.pdf").also { file ->
        PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage(PDRectangle(300f, 200f))) }; doc.save(file) }
    }

    private fun png(name: String) = File(rule.activity.filesDir, "$name.png").also { file ->
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the launcher the last click started with the given files. */
    private fun answerPicker(vararg files: File) {
        // Takes the latest launch started for a result, so this must follow the click that opened
        // the picker.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        // One file is returned as the intent's data. Several files go into ClipData: the first as
        // the raw URI, the rest as added items.
        val data = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // The result is delivered on the UI thread.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, data) }
    }

    /** Imports the files through the Import button and the import dialog's Add. */
    private fun importFiles(vararg files: File) {
        click("Import")
        answerPicker(*files)
        click("Add")
    }

    private fun pickProject(name: String) {
        // The drop-down button shows ▾ and the selected project's name, or All projects when no
        // project matches the selected id.
        click("▾ " + (vm.projects.firstOrNull { it.id == vm.selectedProjectId }?.name ?: "All projects"))
        click("📁 $name")
        // Confirms the selection by the button's new label.
        rule.onNodeWithText("▾ $name").assertExists()
    }

    private fun closeEditor() {
        // Close Drawing sits in the editor's menu and may need scrolling into view.
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Close Drawing").performScrollTo().performClick()
    }

    @Test
    fun startShowsTheDefaultLocalProject() {
        rule.onNodeWithText("by Graphite Works • Offline Local Storage").assertExists()
        rule.onNodeWithText("No drawings yet: import a PDF or image, or start a new sheet.").assertExists()
        click("▾ All projects")
        click("📁 My Blueprints")
        rule.onNodeWithText("▾ My Blueprints").assertExists()
    }

    @Test
    fun newFolderFromDropDownThenSheetsInItOpenInTheEditor() {
        click("▾ All projects")
        click("＋ New local folder")
        type("Name", "Site A")
        click("Create")
        waitForText("Created local folder \"Site A\"")
        rule.onNodeWithText("▾ Site A").assertExists()

        click("＋ Sheet")
        // Leading and trailing spaces are trimmed, so the record is named Level 1.
        type("Name", "  Level 1 ")
        click("Create")
        rule.waitUntil(60_000) { vm.activeEditingDrawing != null }
        rule.onNodeWithTag("editorCanvas").assertExists()
        // The sheet lands in the folder that was selected when it was created.
        assertEquals("Level 1" to "Site A", vm.activeEditingDrawing!!.let { it.name to it.projectName })
        closeEditor()
        // After closing, the list row shows the folder name and on-device storage.
        rule.onNodeWithText("Site A • On this device").assertExists()

        pickProject("My Blueprints")
        // Filtering on another project hides the sheet.
        rule.onNodeWithText("Level 1").assertDoesNotExist()
        pickProject("Site A")
        click("Level 1")
        rule.onNodeWithTag("editorCanvas").assertExists()
        closeEditor()

        // A blank name becomes a dated "Site Sketch" name.
        click("＋ Sheet")
        type("Name", "   ")
        click("Create")
        rule.waitUntil(60_000) { vm.activeEditingDrawing != null }
        // The name must be Site Sketch, then a two-digit day, a three-letter month and an
        // hour:minute time.
        assertTrue(vm.activeEditingDrawing!!.name.matches(Regex("Site Sketch \\d\\d \\w{3} \\d\\d:\\d\\d")))
    }

    @Test
    fun projectsManagerCreatesRenamesAndDeletesFoldersWithOrWithoutDrawings() {
        // Creates a folder through the manager, creates a sheet in it straight through the view
        // model, and returns the first drawing in the list.
        fun newFolderWithSheet(name: String): DrawingRecord {
            click("📁 Projects")
            click("＋ Local folder")
            type("Name", name)
            click("Create")
            // single fails the test if the name is missing or not unique.
            val id = vm.projects.single { it.name == name }.id
            rule.runOnUiThread { vm.createBlankGridBlueprint("$name sheet", id, false) }
            rule.waitUntil(60_000) { vm.drawings.any { it.projectId == id } }
            return vm.drawings.first()
        }
        newFolderWithSheet("Site A")
        click("📁 Projects")
        // Index 1 is the second Rename button. The dialog's confirm button shares the label, so
        // onLast picks it.
        rule.onAllNodesWithText("Rename")[1].performClick()
        type("Name", "Site B")
        rule.onAllNodesWithText("Rename").onLast().performClick()
        waitForText("Renamed folder to \"Site B\"")
        rule.onAllNodesWithText("Delete")[1].performClick()
        // Keep drawings removes only the folder. Its sheet stays and is listed under My
        // Blueprints.
        click("Keep drawings")
        click("Close")
        assertEquals(listOf("My Blueprints"), vm.projects.map { it.name })
        rule.onNodeWithText("Site A sheet").assertExists()
        rule.onNodeWithText("My Blueprints • On this device").assertExists()

        // The returned record gives the sheet's file path, which is checked after the deletion.
        val kept = newFolderWithSheet("Site C")
        click("📁 Projects")
        rule.onAllNodesWithText("Delete")[1].performClick()
        click("Delete with drawings")
        click("Close")
        waitForText("Deleted local folder \"Site C\"")
        rule.onNodeWithText("Site C sheet").assertDoesNotExist()
        // Deleting with drawings also removes the sheet's file from disk.
        assertFalse(File(kept.localFilePath!!).exists())
        // Only the sheet from the first, kept-drawings deletion remains stored.
        assertEquals(listOf("Site A sheet"), vm.localStore.getLocalDrawings().map { it.name })
    }

    @Test
    fun importButtonAddsAPdfAndAnImageAndReportsAnUnreadableFile() {
        importFiles(pdf("plan", 1))
        waitForText("Added \"plan\" to My Blueprints")
        importFiles(png("photo"))
        waitForText("Added \"photo\" to My Blueprints")
        // The store lists the newest import first.
        assertEquals(listOf("photo", "plan"), vm.localStore.getLocalDrawings().map { it.name })
        click("photo")
        rule.onNodeWithTag("editorCanvas").assertExists()
        closeEditor()

        // This file is never written, so reading it fails.
        importFiles(File(rule.activity.filesDir, "gone.pdf"))
        waitForText("Import failed: ", substring = true)
        // The failed import adds no drawing.
        assertEquals(2, vm.drawings.size)
    }

    @Test
    fun importingTwoFilesAtOnceMergesThemIntoOnePdf() {
        importFiles(pdf("sheets", 2), png("site"))
        // Two PDF pages plus one page for the image make three.
        waitForText("Added \"Combined Drawing (3 pages)\" to My Blueprints")
        val merged = vm.drawings.single()
        PDDocument.load(File(merged.localFilePath!!)).use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun nexdrawPackageImportsFromThePickerAndTheAnyCloudCard() {
        val pages = mapOf(1 to PageAnnotations(texts = mutableListOf(TextAnnotation(text = "A-101"))))
        // No id or project is set; the export only needs a file and annotations.
        val source = DrawingRecord(localId = "bp_t", name = "Tower", localFilePath = pdf("tower", 1).path, annotationsData = AnnotationsEnvelope.serialize(pages))
        val pkg = File(rule.activity.cacheDir, "Tower.nexdraw")
        // Writes the package outside the UI, through the view model's package manager.
        runBlocking { vm.packageManager.exportToUri(source, null, null, Uri.fromFile(pkg)).getOrThrow() }

        importFiles(pkg)
        waitForText("Imported editable drawing \"Tower\"!")
        // The package import restores annotations, not only the PDF.
        assertEquals("A-101", AnnotationsEnvelope.parse(vm.drawings.single().annotationsData).getValue(1).texts.single().text)

        click("☁ Connect")
        // The cloud card's open option takes a picker result the same way. The chosen package is
        // imported again and opened in the editor.
        rule.onNodeWithText("Open from OneDrive / Dropbox / Drive").performScrollTo().performClick()
        answerPicker(pkg)
        rule.waitUntil(60_000) { vm.activeEditingDrawing != null }
        rule.onNodeWithTag("editorCanvas").assertExists()
        // Each import adds its own record, so the same package yields two drawings named Tower.
        assertEquals(listOf("Tower", "Tower"), vm.localStore.getLocalDrawings().map { it.name })
    }

    @Test
    fun drawingMenuRenamesMovesAndDeletes() {
        importFiles(pdf("plan", 1))
        waitForText("Added \"plan\" to My Blueprints")
        // Passing false for selectAfterCreate keeps the list on My Blueprints, where the plan is
        // shown.
        rule.runOnUiThread { vm.createLocalProject("Site B", selectAfterCreate = false) }

        click("⋮")
        click("Rename")
        type("Name", "Level 2")
        rule.onAllNodesWithText("Rename").onLast().performClick()
        waitForText("Renamed drawing to \"Level 2\"")
        click("⋮")
        click("Move to Site B")
        // Moving changes the row's subtitle to the new folder.
        rule.onNodeWithText("Site B • On this device").assertExists()
        pickProject("Site B")
        rule.onNodeWithText("Level 2").assertExists()
        // The path is read before deleting, to check that the file goes with the record.
        val file = File(vm.drawings.single().localFilePath!!)

        click("⋮")
        click("Delete")
        waitForText("Deleted \"Level 2\"")
        rule.onNodeWithText("Level 2").assertDoesNotExist()
        assertFalse(file.exists())
        assertTrue(vm.localStore.getLocalDrawings().isEmpty())
    }

    @Test
    fun authorNameFromProjectsManagerSurvivesARestart() {
        click("📁 Projects")
        // A blank name is saved as the default Me.
        type("Author name", "   ")
        click("Save")
        waitForText("Local display name updated to \"Me\"")
        // Surrounding spaces are trimmed before saving.
        type("Author name", "  Ann  ")
        click("Save")
        click("Close")
        waitForText("Local display name updated to \"Ann\"")
        // The banner stays until OK dismisses it.
        click("OK")
        rule.onNodeWithText("Local display name updated to \"Ann\"").assertDoesNotExist()

        val before = vm
        // Clearing the store before recreating stops the old model from being reused, so the name
        // must be read back from storage.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        // vm is looked up again and must return a new instance.
        assertTrue(vm !== before)
        assertEquals("Ann", vm.currentUser.name)
        click("📁 Projects")
        rule.onNodeWithText("Ann").assertExists()
    }
}
