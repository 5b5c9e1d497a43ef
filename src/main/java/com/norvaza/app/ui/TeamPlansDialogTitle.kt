/*
 * Draws a one-row header: a premium badge icon beside a bold white title, with a smaller subtitle
 * below saying only the manager pays.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TeamPlansDialogTitle() {
    // Vertical centering lines the icon up with the middle of the two-line text, and spacedBy
    // leaves 8 dp between them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes screen readers skip the icon, so the text carries the
        // meaning.
        Icon(Icons.Default.WorkspacePremium, contentDescription = null, tint = HubAmber)
        Column {
            Text("NexDraw Team Plans", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "Only the Manager subscribes • Operatives are 100% FREE",
                color = HubEmerald,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
