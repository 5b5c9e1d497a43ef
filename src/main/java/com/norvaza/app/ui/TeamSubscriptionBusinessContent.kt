/*
 * Renders a card for the Business Team plan: a header row with the plan name and a caller-supplied
 * price, three feature bullets and a full-width purchase button. Tapping the button passes the
 * current Activity and a fixed product identifier to the view model's launchTeamSubscription. The
 * composable holds no state, so each recomposition redraws it from isBusinessActive.
 */
package com.norvaza.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * businessPrice is shown as passed in, with no formatting; a null activity leaves the button
 * disabled and makes its click a no-op.
 */
@Composable
fun TeamSubscriptionBusinessContent(
    isBusinessActive: Boolean,
    activity: Activity?,
    viewModel: DrawingsViewModel,
    businessPrice: String
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween puts the title at the left edge and the price at the right edge of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Business Team", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(businessPrice, color = HubAmber, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
        Text("• Everything in Starter Team", color = Color.White, fontSize = 11.sp)
        // Only this bullet is amber and bold.
        Text("• UNLIMITED free operatives & subcontractors", color = HubAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("• All files remain 100% in your own Google Drive", color = HubMuted, fontSize = 11.sp)

        // Disabled while the plan is already active or no activity is available to launch billing
        Button(
            onClick = { activity?.let { viewModel.launchTeamSubscription(it, "nexdraw_team_business_monthly") } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusinessActive && activity != null,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (isBusinessActive) HubEmerald else HubAmber)
        ) {
            // The label and the button color both follow isBusinessActive: emerald with the active
            // label when true, amber with ADVANCE otherwise.
            Text(if (isBusinessActive) "CELEBRATION ACTIVE ✓" else "ADVANCE", fontWeight = FontWeight.Black)
        }
    }
}
