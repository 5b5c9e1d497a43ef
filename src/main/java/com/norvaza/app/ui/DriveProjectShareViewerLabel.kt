/*
 * Renders the "Viewer (Read Only)" role label as row content, such as a button's content, and
 * colors it from the shared inviteRole state so that it shows whether the viewer role is chosen.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DriveProjectShareViewerLabel(
    private val inviteRole: MutableState<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading inviteRole.value during composition makes the label recompose when the role
        // changes. Only the exact string "viewer" counts as selected, and it turns the text
        // HubBgDark instead of white.
        val selected = inviteRole.value == "viewer"
        Text(
            "Viewer (Read Only)", 
            color = if (selected) HubBgDark else Color.White, 
            fontSize = 11.sp, 
            fontWeight = FontWeight.Black
        )
    }
}
