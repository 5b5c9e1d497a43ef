/*
 * Builds a card body for opening a .nexdraw package from a cloud folder: a bold title, a muted
 * explanatory paragraph and a full-width outlined button. A press on the button runs onDismiss and
 * then onOpenNexDrawFromAnyCloud, so the caller's surrounding UI is closed before the open flow
 * starts. The composable is private, so only code in this same file can place it.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnyCloudCard(onDismiss: () -> Unit, onOpenNexDrawFromAnyCloud: () -> Unit) {
    // The 12dp padding applies on every side, and spacedBy puts 8dp between each pair of the three
    // children, with no gap above the first or below the last.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("📦 Any Cloud (.nexdraw Package)", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)

        // The two string pieces join into one paragraph, drawn at 12sp in the muted colour so it
        // sits below the 14sp white title.
        Text(
            "Use OneDrive, Dropbox, Google Drive, SharePoint, or Email without signing in. " +
                "Every .nexdraw file keeps the PDF, all editable lines/pins, and photos together.",
            color = HubMuted,
            fontSize = 12.sp,
        )

        // Each click runs both callbacks in a fixed order with no check between them, dismiss
        // first and open second. The icon shares HubAccent with the 1dp border, and the 7dp spacer
        // separates it from the label.
        OutlinedButton(
            onClick = {
                onDismiss()
                onOpenNexDrawFromAnyCloud()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(9.dp),
            border = BorderStroke(1.dp, HubAccent),
            content = {
                Icon(Icons.Default.FolderOpen, null, modifier = Modifier.size(15.dp), tint = HubAccent)
                Spacer(Modifier.width(7.dp))
                Text("Open from OneDrive / Dropbox / Drive", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            },
        )
    }
}
