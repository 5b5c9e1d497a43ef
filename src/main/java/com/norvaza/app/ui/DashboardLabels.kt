/*
 * The small pieces the dashboard header composes: the brand logo, chip and button labels, the
 * project selector's label and its drop-down menu of projects.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.R

/**
 * Places the logo drawable and the bold white wordmark side by side, 8 dp apart and centred
 * vertically. Both sizes arrive as plain numbers, so a caller can shrink the logo and the text
 * together for a tighter header.
 */
@Composable
fun BluePrintBrandLogo(logoHeightDp: Int, fontSizeSp: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The logo is decorative, so it has no content description. Only its height is fixed here.
        Image(painterResource(R.drawable.ic_blueprint_logo), contentDescription = null, modifier = Modifier.height(logoHeightDp.dp))
        Text("Norvaza", color = Color.White, fontSize = fontSizeSp.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The chip text and colour follow hasPendingDriveSync together: amber "Sync pending" while a sync
 * is pending, white "Sync" otherwise.
 */
@Composable
fun SyncLabel(isCompactLandscape: Boolean, hasPendingDriveSync: Boolean) {
    // Compact landscape drops the font from 12 sp to 11 sp. The padding matches the other chip
    // labels, so all the chips keep the same height.
    Text(
        if (hasPendingDriveSync) "⟳ Sync pending" else "⟳ Sync",
        color = if (hasPendingDriveSync) BpAmber else Color.White,
        fontSize = if (isCompactLandscape) 11.sp else 12.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

@Composable
fun ProjectsChipLabel(isCompactLandscape: Boolean) {
    // Uses the same 11 or 12 sp size and 10 by 6 dp padding as the sync and cloud labels, so the
    // chips line up in one row.
    Text("📁 Projects", color = Color.White, fontSize = if (isCompactLandscape) 11.sp else 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
}

@Composable
internal fun CloudStatusLabel(isCompactLandscape: Boolean, viewModel: DrawingsViewModel) {
    // isSignedInToCloud is read once for the text and once for the colour. Signed in shows an
    // emerald "Cloud"; otherwise an amber "Connect".
    Text(
        if (viewModel.isSignedInToCloud()) "☁ Cloud" else "☁ Connect",
        color = if (viewModel.isSignedInToCloud()) BpEmerald else BpAmber,
        fontSize = if (isCompactLandscape) 11.sp else 12.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

@Composable
internal fun ProjectDropdownLabel(viewModel: DrawingsViewModel, isCompactLandscape: Boolean) {
    // Finds the selected project by id in the current list. A null selectedProjectId and an id
    // missing from the list both give null, which shows as "All projects".
    val selected = viewModel.projects.firstOrNull { it.id == viewModel.selectedProjectId }
    // Limited to one line with an ellipsis, so a long project name is cut off instead of widening
    // the header. For example, "▾ North Wing Renovation Phase 2" may show as "▾ North Wing Reno…".
    Text(
        "▾ " + (selected?.name ?: "All projects"),
        color = Color.White,
        fontSize = if (isCompactLandscape) 12.sp else 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = if (isCompactLandscape) 7.dp else 10.dp)
    )
}

@Composable
fun RowScope.NewSheetButtonLabel(isWideScreen: Boolean) {
    // Wide screens get "New Sheet"; narrower ones get the shorter "Sheet", so the button fits.
    Text(if (isWideScreen) "＋ New Sheet" else "＋ Sheet", color = Color.White)
}

@Composable
fun ImportButtonLabel() {
    Text("Import", color = Color.White)
}

/** The projects drop-down: one item per project selects it; the last items start creating one. */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    viewModel: DrawingsViewModel,
    expanded: MutableState<Boolean>,
    newProjectName: MutableState<String>,
    newProjectDesc: MutableState<String>,
    showCreateLocalProjectDialog: MutableState<Boolean>,
    showCreateDriveProjectDialog: MutableState<Boolean>,
) {
    // Clearing selectedProjectId is what ProjectDropdownLabel reads as "All projects". Every item
    // here also sets expanded to false, so the menu closes after any choice.
    DropdownMenuItem(text = { Text("All projects") }, onClick = { viewModel.selectedProjectId = null; expanded.value = false })
    // Items follow the order of viewModel.projects. A cloud icon or a folder icon marks whether
    // each project is a cloud project.
    viewModel.projects.forEach { project ->
        DropdownMenuItem(
            text = { Text((if (project.isCloudProject) "☁ " else "📁 ") + project.name) },
            onClick = { viewModel.selectedProjectId = project.id; expanded.value = false }
        )
    }
    HorizontalDivider()
    // Both creation items clear the name and description before raising their dialog flag, so
    // earlier input never reappears. They differ only in which dialog they open.
    DropdownMenuItem(text = { Text("＋ New local folder") }, onClick = {
        newProjectName.value = ""; newProjectDesc.value = ""
        showCreateLocalProjectDialog.value = true; expanded.value = false
    })
    DropdownMenuItem(text = { Text("＋ New Google Drive project") }, onClick = {
        newProjectName.value = ""; newProjectDesc.value = ""
        showCreateDriveProjectDialog.value = true; expanded.value = false
    })
}
