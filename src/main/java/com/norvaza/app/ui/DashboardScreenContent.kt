/*
 * Draws the dashboard header: a brand and connection-status block with action chips beside it,
 * then a row holding the project selector, a new-sheet button and an import button. The class owns
 * no Compose state; it gets the caller's MutableState holders and only writes flags and text
 * fields into them, so the caller decides what each flag opens. Connection status and the project
 * list come from the view model on every recomposition, and the sync chip calls the view model
 * directly. When the layout is compact landscape, the padding, spacing and logo size all shrink.
 */
package com.norvaza.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The state holders are shared with the caller, so a write here is visible wherever the same
 * holder is read. The two layout booleans are fixed for the life of an instance.
 */
internal class DashboardScreenContent(
    private val isCompactLandscape: Boolean,
    private val viewModel: DrawingsViewModel,
    private val hasPendingDriveSync: Boolean,
    private val showProjectsManagerDialog: MutableState<Boolean>,
    private val showCloudHubDialog: MutableState<Boolean>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val projectDropdownExpanded: MutableState<Boolean>,
    private val newProjectName: MutableState<String>,
    private val newProjectDesc: MutableState<String>,
    private val showCreateLocalProjectDialog: MutableState<Boolean>,
    private val showCreateDriveProjectDialog: MutableState<Boolean>,
    private val newSheetName: MutableState<String>,
    private val newSheetProjectId: MutableState<Int>,
    private val showNewSheetDialog: MutableState<Boolean>,
    private val isWideScreen: Boolean,
) {
    /**
     * Builds the whole header from the constructor values and must be called from a composable
     * context.
     */
    @Composable
    fun Content() {
        // Vertical padding is 6dp in compact landscape and 12dp otherwise, matching the tighter
        // spacer further down.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, BpBorder)
                .padding(horizontal = 16.dp, vertical = if (isCompactLandscape) 6.dp else 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the brand block whatever width the chips leave, so a long
                // status line is ellipsized instead of pushing the chips off screen.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    BluePrintBrandLogo(
                        logoHeightDp = if (isCompactLandscape) 26 else 32,
                        fontSizeSp = if (isCompactLandscape) 16 else 19
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The dot is chosen three ways. A live cloud connection gives BpAccent,
                        // signed in but not connected gives BpAmber, and signed out gives
                        // BpEmerald. isCloudConnected is tested first, so a connected session
                        // never shows the offline colour.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(if (viewModel.isCloudConnected) BpAccent else if (viewModel.isSignedInToCloud()) BpAmber else BpEmerald)
                        )
                        // The label follows the same order as the dot. softWrap false with
                        // maxLines 1 keeps it on one line, and a long user name is cut with an
                        // ellipsis.
                        Text(
                            text = if (viewModel.isCloudConnected) viewModel.currentUser.name + " • Google Drive" else if (viewModel.isSignedInToCloud()) viewModel.currentUser.name + " • Drive Offline Cache" else "by Graphite Works • Offline Local Storage",
                            color = BpMuted,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The sync chip appears only when signed in. A tap always calls
                    // syncAllOfflineEditsToCloud, even when nothing is pending.
                    // hasPendingDriveSync only changes the border tint.
                    if (viewModel.isSignedInToCloud()) {
                        // clip comes before clickable, so the touch ripple stays inside the
                        // rounded 8dp shape.
                        Surface(
                            modifier = Modifier
                                .border(1.dp, if (hasPendingDriveSync) Color(0x66F59E0B) else BpBorder, RoundedCornerShape(8.dp))
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { viewModel.syncAllOfflineEditsToCloud() },
                            shape = RoundedCornerShape(8.dp),
                            color = BpSurface
                        ) {
                            SyncLabel(isCompactLandscape, hasPendingDriveSync)
                        }
                    }
                    // A tap only sets the projects-manager flag to true. The dialog and its
                    // closing are handled by whoever reads that holder.
                    Surface(
                        modifier = Modifier
                            .border(1.dp, BpBorder, RoundedCornerShape(8.dp))
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showProjectsManagerDialog.value = true },
                        shape = RoundedCornerShape(8.dp),
                        color = BpSurface
                    ) {
                        ProjectsChipLabel(isCompactLandscape)
                    }

                    // The border tint here depends on sign-in status, not on a live connection. A
                    // signed-in user who is offline still gets the signed-in tint.
                    Surface(
                        modifier = Modifier
                            .border(1.dp, if (viewModel.isSignedInToCloud()) Color(0x6610B981) else Color(0x66F59E0B), RoundedCornerShape(8.dp))
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showCloudHubDialog.value = true },
                        shape = RoundedCornerShape(8.dp),
                        color = BpSurface
                    ) {
                        CloudStatusLabel(isCompactLandscape, viewModel)
                    }
                }
            }

            // The spacer is 6dp in compact landscape and 10dp otherwise.
            Spacer(modifier = Modifier.height(if (isCompactLandscape) 6.dp else 10.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The Box wraps both the selector surface and the DropdownMenu, so the menu is
                // anchored to the selector and opens from its top-start corner.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, BpBorder, RoundedCornerShape(10.dp))
                            .clickable { projectDropdownExpanded.value = true },
                        shape = RoundedCornerShape(10.dp),
                        color = BpSurface
                    ) {
                        ProjectDropdownLabel(viewModel, isCompactLandscape)
                    }

                    // The menu is open exactly while projectDropdownExpanded is true, and
                    // dismissing it resets the flag. The menu content gets the name, description
                    // and dialog-flag holders so it can start local or Drive project creation.
                    DropdownMenu(expanded = projectDropdownExpanded.value, onDismissRequest = { projectDropdownExpanded.value = false }) {
                        DropdownMenuContent(viewModel, projectDropdownExpanded, newProjectName, newProjectDesc, showCreateLocalProjectDialog, showCreateDriveProjectDialog)
                    }
                }

                // The click goes through openNewSheetDialog so the sheet fields are prepared
                // before the dialog flag is raised.
                OutlinedButton(
                    onClick = { openNewSheetDialog() },
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, BpBorder),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = if (isCompactLandscape) 7.dp else 10.dp)
                ) {
                    NewSheetButtonLabel(isWideScreen)
                }

                // The picker is limited to PDFs, any image type, generic binary data and zip
                // archives. The chosen URIs go to the launcher's registered callback, not to this
                // class.
                Button(
                    onClick = {
                        filePickerLauncher.launch(arrayOf("application/pdf", "image/*", "application/octet-stream", "application/zip"))
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BpAccent),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (isCompactLandscape) 7.dp else 10.dp)
                ) {
                    ImportButtonLabel()
                }
            }
        }
    }

    /**
     * The name is reset to an empty string first, so text from an earlier dialog never carries
     * over. The target project is set before showNewSheetDialog becomes true, so the dialog's
     * first composition already sees both values. For example, with no selection and projects with
     * ids 4 then 7, the target is 4.
     */
    private fun openNewSheetDialog() {
        newSheetName.value = ""
        // Falls back to the first project, or -1 when there is none.
        val targetProjId = viewModel.selectedProjectId ?: viewModel.projects.firstOrNull()?.id ?: -1
        newSheetProjectId.value = targetProjId
        showNewSheetDialog.value = true
    }
}
