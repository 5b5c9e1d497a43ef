/*
 * The drawing editor: one EditorSessionState per open drawing, the page loaded off the main thread
 * into bgBitmap, and a canvas that draws that bitmap and the page's annotations through the
 * engine's drawAnnotationsOnAndroidCanvas under the viewport transform that screenToCanvasCoords
 * inverts, so the screen shows what export writes. Above the canvas the top bar
 * (DrawingEditorContent), below it page navigation and the tool bar; the menu's dialogs (new
 * drawing, open drawing, save as) and its Save to File launcher live here too, as do the export and
 * print actions the menu starts and the page history panel.
 */
package com.norvaza.app.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The activity showing the editor, set while EditorScreen is composed: PrintManager prints only
 * from an activity, and the print action gets none from its callers.
 */
private var editorActivity: WeakReference<Activity>? = null

@Composable
internal fun EditorScreen(viewModel: DrawingsViewModel, record: DrawingRecord) {
    val engine = viewModel.pdfEngine
    val scope = rememberCoroutineScope()
    val state = remember(record.localId) {
        EditorSessionState(
            engine,
            viewModel.cloudBaseUrl,
            AnnotationsEnvelope.parse(record.annotationsData),
            record.scaleRatio,
            "${record.name} (Annotated)"
        )
    }
    val activity = LocalContext.current as? Activity
    DisposableEffect(activity) {
        editorActivity = activity?.let { WeakReference(it) }
        onDispose { editorActivity = null }
    }
    val configuration = LocalConfiguration.current
    val isCompactLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenHeightDp < 480
    val saveToFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) viewModel.exportDrawingAsNexDrawPackage(record, uri, state.allPagesAnnotations.toMap(), state.scaleRatio)
    }

    // The page is loaded again whenever the page number changes; PDF pages through the engine,
    // images decoded as they are.
    LaunchedEffect(state, state.currentPage) {
        val file = File(record.localFilePath ?: record.originalPath)
        try {
            if (record.isPdf) {
                state.totalPages = withContext(Dispatchers.IO) {
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { it.pageCount } }
                }
                state.bgBitmap = engine.loadBlueprintPage(file, state.currentPage).hiResBitmap
            } else {
                state.bgBitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path) }
                    ?: throw IOException("cannot read ${file.name}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.statusBannerMessage = "Could not load \"${record.name}\": ${e.message}"
        }
    }
    // A new page or a new canvas size fits the whole page into the viewport, centred.
    LaunchedEffect(state.bgBitmap, state.viewportSize) {
        val bmp = state.bgBitmap ?: return@LaunchedEffect
        if (state.viewportSize.width == 0 || state.viewportSize.height == 0) return@LaunchedEffect
        state.initialFitScale = minOf(state.viewportSize.width.toFloat() / bmp.width, state.viewportSize.height.toFloat() / bmp.height)
        state.zoomScale = state.initialFitScale
        state.panOffsetX = 0f
        state.panOffsetY = 0f
    }

    Column(Modifier.fillMaxSize()) {
        DrawingEditorContent(isCompactLandscape, state, record, viewModel, saveToFileLauncher, scope, engine)
        Canvas(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .testTag("editorCanvas")
                .onSizeChanged { state.viewportSize = it }
                .editorToolGestures(state, viewModel, record, scope)
        ) {
            // Read so that every annotation edit redraws the page.
            state.redrawTrigger
            val bmp = state.bgBitmap ?: return@Canvas
            drawIntoCanvas { composeCanvas ->
                val canvas = composeCanvas.nativeCanvas
                canvas.save()
                // The inverse of screenToCanvasCoords: page centre to viewport centre plus pan,
                // then zoom, rotation and mirroring about that centre.
                canvas.translate(size.width / 2f + state.panOffsetX, size.height / 2f + state.panOffsetY)
                canvas.scale(state.zoomScale, state.zoomScale)
                canvas.rotate(state.rotationAngle.toFloat())
                if (state.mirrorHorizontal) canvas.scale(-1f, 1f)
                canvas.translate(-bmp.width / 2f, -bmp.height / 2f)
                canvas.drawBitmap(bmp, 0f, 0f, engine.bitmapFilterPaint)
                engine.drawAnnotationsOnAndroidCanvas(
                    canvas,
                    state.activePageAnnotations,
                    state.scaleRatio,
                    state.rotationAngle,
                    state.mirrorHorizontal,
                    state.highlightUserId,
                    isEraserActive = state.activeTool == DrawingTool.ERASER,
                    selectedType = state.selectedElement?.type,
                    selectedIndex = state.selectedElement?.index,
                    selectionManipMode = state.selectionManipMode,
                    inProgressShape = state.inProgressShape,
                    projectName = record.projectName,
                    drawingName = record.name,
                    canvasDocWidth = bmp.width.toFloat(),
                    canvasDocHeight = bmp.height.toFloat()
                )
                canvas.restore()
            }
        }
        if (state.totalPages > 1) {
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = { goToPage(state, state.currentPage - 1) }, enabled = state.currentPage > 1) { Text("◀ Prev") }
                Text(state.pageLabel, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
                TextButton(onClick = { goToPage(state, state.currentPage + 1) }, enabled = state.currentPage < state.totalPages) { Text("Next ▶") }
            }
        }
        EditorToolBar(state)
    }
    EditorToolDialogs(state, viewModel, record)
    EditorMenuDialogs(state, viewModel, record)
}

/**
 * Stores the active page's annotations, then shows [page] with its own; the page effect loads the
 * new background.
 */
private fun goToPage(state: EditorSessionState, page: Int) {
    if (page < 1 || page > state.totalPages || page == state.currentPage) return
    state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
    state.selectedElement = null
    state.currentPage = page
    state.activePageAnnotations = state.allPagesAnnotations[page]?.deepCopy() ?: PageAnnotations()
    state.redrawTrigger++
}

/**
 * The dialogs the editor menu opens through its flags: new drawing, open drawing and save as.
 */
@Composable
private fun EditorMenuDialogs(state: EditorSessionState, model: DrawingsViewModel, record: DrawingRecord) {
    if (state.showNewBlueprintDialog) {
        AlertDialog(
            onDismissRequest = { state.showNewBlueprintDialog = false },
            title = { Text("New Drawing") },
            text = {
                OutlinedTextField(state.newBlueprintNameInput, { state.newBlueprintNameInput = it }, label = { Text("Name") }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    state.showNewBlueprintDialog = false
                    model.createBlankGridBlueprint(state.newBlueprintNameInput, record.projectId, true)
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { state.showNewBlueprintDialog = false }) { Text("Cancel") } }
        )
    }
    if (state.showOpenBlueprintDialog) {
        AlertDialog(
            onDismissRequest = { state.showOpenBlueprintDialog = false },
            title = { Text("Open Drawing") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    model.drawings.forEach { drawing ->
                        Text(
                            "${drawing.name}  •  ${drawing.projectName ?: ""}",
                            modifier = Modifier.fillMaxWidth().clickable {
                                state.showOpenBlueprintDialog = false
                                model.openDrawingInEditor(drawing)
                            }.padding(vertical = 10.dp)
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { state.showOpenBlueprintDialog = false }) { Text("Cancel") } }
        )
    }
    if (state.showSaveAsDialog) {
        AlertDialog(
            onDismissRequest = { state.showSaveAsDialog = false },
            title = { Text("Save As") },
            text = {
                OutlinedTextField(state.saveAsNameInput, { state.saveAsNameInput = it }, label = { Text("New name") }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    state.showSaveAsDialog = false
                    val bmp = state.bgBitmap ?: return@TextButton
                    state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                    model.saveAsNewDrawingCopy(record, state.saveAsNameInput.trim(), bmp, state.allPagesAnnotations.toMap(), state.scaleRatio)
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { state.showSaveAsDialog = false }) { Text("Cancel") } }
        )
    }
}

/**
 * The page history panel: who last edited the drawing and when, undo and redo, and a toggle that
 * highlights that editor's annotations.
 */
@Composable
internal fun HistoryPanelContent(record: DrawingRecord, state: EditorSessionState, model: DrawingsViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        Text(
            "Last edited by ${record.updatedByName ?: "unknown"}" + (record.updatedAt?.let { " • $it" } ?: ""),
            color = BpMuted,
            fontSize = 11.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.performUndo() }, enabled = state.undoStack.isNotEmpty()) { Text("Undo") }
            TextButton(onClick = { state.performRedo() }, enabled = state.redoStack.isNotEmpty()) { Text("Redo") }
            val highlighted = state.highlightUserId != null && state.highlightUserId == record.updatedBy
            TextButton(onClick = {
                state.highlightUserId = if (highlighted) null else record.updatedBy
                state.redrawTrigger++
            }) { Text(if (highlighted) "Stop highlighting" else "Highlight ${record.updatedByName ?: "editor"}'s edits") }
        }
    }
}

/** The banner text for an export's outcome: the file written, or the error. */
internal fun exportOutcomeMessage(result: Result<File>): String =
    result.fold({ "Exported ${it.name}" }, { "Export failed: ${it.message}" })

private suspend fun exportWithFormat(engine: BlueprintPdfEngine, record: DrawingRecord, bmp: Bitmap, state: EditorSessionState, format: String): String =
    exportOutcomeMessage(
        engine.exportAndShareBlueprint(
            drawingName = record.name, localFile = File(record.localFilePath ?: record.originalPath),
            currentBgBitmap = bmp, currentPage = state.currentPage, totalPages = state.totalPages,
            allPageAnnotations = state.allPagesAnnotations.toMap(),
            scaleRatio = state.scaleRatio, rotationAngle = state.rotationAngle, mirrorHorizontal = state.mirrorHorizontal,
            format = format, projectName = record.projectName ?: ""
        )
    )

/** Exports every page with its annotations as one PDF and shares it; returns the banner text. */
internal suspend fun ExportPdfAction(engine: BlueprintPdfEngine, record: DrawingRecord, bmp: Bitmap, state: EditorSessionState): String =
    exportWithFormat(engine, record, bmp, state, "pdf-all")

/** Exports the page on screen with its annotations as a one-page PDF; returns the banner text. */
internal suspend fun ExportAnnotationsAction(engine: BlueprintPdfEngine, record: DrawingRecord, bmp: Bitmap, state: EditorSessionState): String =
    exportWithFormat(engine, record, bmp, state, "pdf")

/**
 * Renders every page with its annotations and hands them to the system print dialog; returns the
 * banner text. PrintManager.print may give no job (no print service), which is reported as such.
 */
internal suspend fun ExportPrintAction(engine: BlueprintPdfEngine, record: DrawingRecord, bmp: Bitmap, state: EditorSessionState): String {
    val activity = editorActivity?.get() ?: return "Print failed: the editor is not on screen"
    val pages = state.allPagesAnnotations.toMap()
    val file = File(record.localFilePath ?: record.originalPath)
    val printed = try {
        withContext(Dispatchers.IO) {
            (1..state.totalPages.coerceAtLeast(1)).map { p ->
                val bg = if (p == state.currentPage || !record.isPdf) bmp else engine.loadBlueprintPage(file, p).hiResBitmap
                engine.renderAnnotatedBitmap(
                    bg, pages[p] ?: PageAnnotations(), state.scaleRatio, state.rotationAngle, state.mirrorHorizontal,
                    projectName = record.projectName, drawingName = record.name
                )
            }
        }
    } catch (e: Exception) {
        return "Print failed: ${e.message}"
    }
    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val job: PrintJob? = printManager.print(record.name, AnnotatedPagesPrintAdapter(record.name, printed), null)
    return if (job != null) "Printing \"${record.name}\" (${printed.size} pages)" else "Print failed: no print service answered"
}

/**
 * Writes the annotated page bitmaps as a PDF for the print framework, one page per bitmap at its
 * pixel size, as export does.
 */
private class AnnotatedPagesPrintAdapter(private val name: String, private val pages: List<Bitmap>) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder("$name.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pages.size)
            .build()
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pageRanges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        val document = PdfDocument()
        try {
            pages.forEachIndexed { i, bmp ->
                val page = document.startPage(PdfDocument.PageInfo.Builder(bmp.width, bmp.height, i + 1).create())
                page.canvas.drawBitmap(bmp, 0f, 0f, null)
                document.finishPage(page)
            }
            FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: IOException) {
            callback.onWriteFailed(e.message)
        } finally {
            document.close()
        }
    }
}
