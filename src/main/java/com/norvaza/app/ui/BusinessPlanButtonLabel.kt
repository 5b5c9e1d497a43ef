/*
 * Supplies the Business plan button's text as a composable RowScope lambda, so an instance can be
 * passed straight in as a Button's content.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class BusinessPlanButtonLabel(
    private val isBusinessActive: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The flag is fixed when the object is built, so a changed plan state needs a new
        // instance.
        val text = if (isBusinessActive) "Current Active Plan" else "Subscribe — Business Team (Unlimited)"
        Text(
            text, 
            color = HubBgDark, 
            fontSize = 12.sp, 
            fontWeight = FontWeight.Black
        )
    }
}
