/*
 * Supplies the Starter plan button's text as a composable RowScope lambda, so an instance can be
 * passed straight in as a Button's content.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class StarterPlanButtonLabel(
    private val isStarterActive: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The flag is fixed when the object is built, so a changed plan state needs a new
        // instance.
        val text = if (isStarterActive) "Current Active Plan" else "Subscribe — Starter Team (10 Seats)"
        Text(
            text, 
            color = HubBgDark, 
            fontSize = 12.sp, 
            fontWeight = FontWeight.Black
        )
    }
}
