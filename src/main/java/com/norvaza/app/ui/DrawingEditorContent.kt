/*
 * Renders the drawing editor's top bar: the drawing title with its project line, a legend toggle
 * and a hamburger menu anchored to its button, plus a sliding history panel underneath. All
 * interaction goes through the shared EditorSessionState. The legend toggle records an undo
 * snapshot, flips the active page's flag, copies the annotations back into the per-page map and
 * bumps a redraw counter. The menu and the history panel open and close through boolean flags on
 * that same state. The launcher, scope, engine and view model are not used here directly; they are
 * only handed down to the menu and history content.
 */
package com.norvaza.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlinx.coroutines.CoroutineScope

/**
 * In compact landscape the padding shrinks and the project subtitle is dropped, keeping the bar to
 * a single line of text.
 */
@Composable
internal fun DrawingEditorContent(
    isCompactLandscape: Boolean,
    state: EditorSessionState,
    record: DrawingRecord,
    model: DrawingsViewModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    engine: BlueprintPdfEngine
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = if (isCompactLandscape) 2.dp else 6.dp)
    ) {
        // ROW 1: Drawing Title & Hamburger
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title column take whatever width the legend toggle and menu
            // button leave, so a long name is cut with an ellipsis instead of pushing the buttons
            // off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp, vertical = 0.dp)
            ) {
                Text(
                    text = record.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (!isCompactLandscape) {
                    // A record with no project name shows a fixed fallback label instead of an
                    // empty line.
                    Text(
                        text = record.projectName ?: "My Local Blueprints",
                        color = Color(0xFF94A3B8),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Legend toggle button
            val isLegendActive = state.redrawTrigger >= 0 && state.activePageAnnotations.showLegend
            // The active flag above reads redrawTrigger along with showLegend, and the click
            // handler below increments that counter after every toggle; the fill here, the border,
            // the icon tint and the label colour all switch on this one flag.
            val legendToggleColor = if (isLegendActive) Color(0xFF0284C7) else Color(0xFF27272A)
            Surface(
                modifier = Modifier
                    .height(38.dp)
                    .border(1.dp, if (isLegendActive) Color(0xFF38BDF8) else Color(0xFF3F3F46), RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // The snapshot is taken before the flag flips, so an undo brings back the
                        // legend state from before this click.
                        state.pushUndoSnapshot()
                        state.activePageAnnotations.showLegend = !state.activePageAnnotations.showLegend
                        // A deep copy is stored so the per-page map holds its own instance; later
                        // edits to activePageAnnotations then don't change the saved page until it
                        // is written back again.
                        state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
                        state.redrawTrigger++
                    },
                shape = RoundedCornerShape(10.dp),
                color = legendToggleColor
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = BlueprintTokens.Space2, vertical = BlueprintTokens.Space0_5),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.List,
                        contentDescription = "Legend Toggle",
                        tint = if (isLegendActive) Color(0xFF12141C) else Color.White,
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Legend",
                        color = if (isLegendActive) Color(0xFF12141C) else Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            // The Box gives the dropdown its anchor, so the menu opens at the hamburger button.
            Box {
                IconButton(
                    onClick = { state.showHamburgerMenu = true },
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF27272A))
                ) {
                    Icon(Icons.Default.Menu, "Menu", tint = Color.White)
                }
                // The menu is visible only while showHamburgerMenu is true; the button sets it,
                // and a dismiss such as a tap outside clears it.
                DropdownMenu(
                    expanded = state.showHamburgerMenu,
                    onDismissRequest = { state.showHamburgerMenu = false }
                ) {
                    // The menu content receives every collaborator this bar was given, including
                    // the file launcher, coroutine scope and PDF engine.
                    DropdownMenuContent(state, record, model, launcher, scope, engine)
                }
            }
        }

        // History/snapshots slide panel
        AnimatedVisibility(visible = state.showHistoryPanel) {
            // The panel animates in and out whenever showHistoryPanel changes and works on the
            // same record, state and view model as the bar above it.
            HistoryPanelContent(record, state, model)
        }
    }
}
