/*
 * Builds the editor's overflow-menu entries. Every click first clears state.showHamburgerMenu,
 * then raises a dialog flag on the shared EditorSessionState, saves through DrawingsViewModel,
 * starts the file-create launcher, or launches an export action on the given coroutine scope.
 * Save, file and export entries first deep-copy the visible page's working annotations into
 * allPagesAnnotations, so edits on the current page are included in what gets written. The class
 * keeps no state of its own and only reads and writes the session state passed in.
 */
package com.norvaza.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DrawingEditorMenuContent(
    private val state: EditorSessionState,
    private val record: DrawingRecord,
    private val model: DrawingsViewModel,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val engine: BlueprintPdfEngine
) {
    /**
     * Menu labels read session state, so the legend and history entries recompose with the
     * opposite wording after each toggle.
     */
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        DropdownMenuItem(
            text = { Text("New Drawing…") },
            onClick = {
                state.showHamburgerMenu = false
                state.newBlueprintNameInput = ""
                state.showNewBlueprintDialog = true
            }
        )
        DropdownMenuItem(
            text = { Text("Open Drawing…") },
            onClick = {
                state.showHamburgerMenu = false
                state.showOpenBlueprintDialog = true
            }
        )

        HorizontalDivider()

        // Read-only original records get no Save entry, so Save As is the only way to keep their
        // annotations.
        if (!record.isReadOnlyOriginal) {
            // The deep copy keeps later edits to the active page from changing the stored map.
            // toMap hands the view model a separate map.
            DropdownMenuItem(
                text = { Text("Save") },
                onClick = {
                    state.showHamburgerMenu = false
                    state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                    model.saveAnnotations(record, state.allPagesAnnotations.toMap(), state.scaleRatio)
                }
            )
        }

        // Save As only prefills the name and opens the dialog. For example, "Site Plan" becomes
        // "Site Plan (Annotated)".
        DropdownMenuItem(
            text = { Text("Save As…") },
            onClick = {
                state.showHamburgerMenu = false
                state.saveAsNameInput = "${record.name} (Annotated)"
                state.showSaveAsDialog = true
            }
        )

        // Name example: "Floor #2/B" becomes "Floor _2_B", so the launcher suggests "Floor
        // _2_B.nexdraw". A name of only symbols such as "***" becomes "___" rather than blank, so
        // the "drawing" fallback applies only to empty or all-space names.
        DropdownMenuItem(
            text = { Text("Save to File", color = Color(0xFF29B6F6)) },
            onClick = {
                state.showHamburgerMenu = false
                state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                // Replace characters unsafe for file names; fall back to a default when nothing is left
                val safeName = record.name.replace(Regex("[^A-Za-z0-9 _\\-]"), "_").trim().ifBlank { "drawing" }
                launcher.launch("$safeName.nexdraw")
            }
        )

        HorizontalDivider()

        // Without a background bitmap, the menu still closes but nothing is copied or exported.
        DropdownMenuItem(
            text = { Text("Save Printable PDF…") },
            onClick = {
                state.showHamburgerMenu = false
                val bmp = state.bgBitmap ?: return@DropdownMenuItem
                state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                scope.launch { model.statusBannerMessage = ExportPdfAction(engine, record, bmp, state) }
            }
        )

        // The single-page export is offered only when the drawing has more than one page.
        if (state.totalPages > 1) {
            DropdownMenuItem(
                text = { Text("Export This Page (${state.pageLabel}) as PDF…") },
                onClick = {
                    state.showHamburgerMenu = false
                    val bmp = state.bgBitmap ?: return@DropdownMenuItem
                    state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                    scope.launch { model.statusBannerMessage = ExportAnnotationsAction(engine, record, bmp, state) }
                }
            )
        }

        DropdownMenuItem(
            text = { Text("Share Annotated PNG…") },
            onClick = {
                state.showHamburgerMenu = false
                val bmp = state.bgBitmap ?: return@DropdownMenuItem
                state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                scope.launch { model.statusBannerMessage = exportOutcomeMessage(exportAndShareBlueprint(engine, record, bmp, state)) }
            }
        )

        DropdownMenuItem(
            text = { Text("Print…") },
            onClick = {
                state.showHamburgerMenu = false
                val bmp = state.bgBitmap ?: return@DropdownMenuItem
                state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                scope.launch { model.statusBannerMessage = ExportPrintAction(engine, record, bmp, state) }
            }
        )

        HorizontalDivider()

        // An undo snapshot is pushed before showLegend flips, so undo restores the earlier
        // visibility. The result is then copied into allPagesAnnotations, and redrawTrigger is
        // incremented so anything observing it redraws.
        DropdownMenuItem(
            text = { Text(if (state.activePageAnnotations.showLegend) "Hide Symbol Legend" else "Show Symbol Legend") },
            onClick = {
                state.showHamburgerMenu = false
                state.pushUndoSnapshot()
                state.activePageAnnotations.showLegend = !state.activePageAnnotations.showLegend
                state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                state.redrawTrigger++
            }
        )

        // The history panel toggle changes only the view, so it takes no undo snapshot and copies
        // no annotations.
        DropdownMenuItem(
            text = { Text(if (state.showHistoryPanel) "Hide Page History" else "Show Page History") },
            onClick = {
                state.showHamburgerMenu = false
                state.showHistoryPanel = !state.showHistoryPanel
            }
        )

        HorizontalDivider()

        // Closing hands off to the view model without first copying the active page into
        // allPagesAnnotations.
        DropdownMenuItem(
            text = { Text("Close Drawing") },
            onClick = {
                state.showHamburgerMenu = false
                model.closeDrawingEditor()
            }
        )
    }
}

/**
 * The editor's menu entries inside the hamburger DropdownMenu: builds the menu class and invokes it
 * with the menu's column scope.
 */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    state: EditorSessionState,
    record: DrawingRecord,
    model: DrawingsViewModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    engine: BlueprintPdfEngine
) {
    DrawingEditorMenuContent(state, record, model, launcher, scope, engine)(this)
}
