/*
 * Renders a compact status row showing a team account's Drive seat usage and sync state for one
 * project. The class holds the account status, the view model and the project, and `Content` reads
 * the status fields each time it composes. When offline sync is not linked yet, the row offers a
 * button that hands the project to the view model's offline bridge request. No state is kept here;
 * every choice comes from the passed-in account status.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.Project
import com.norvaza.app.model.TeamAccountStatus

class DriveProjectShareStatusContent(
    private val acc: TeamAccountStatus,
    private val viewModel: DrawingsViewModel,
    private val project: Project
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // `weight(1f)` gives the text column the width left over in the row, so the optional
            // button keeps its own size at the right end.
            Column(modifier = Modifier.weight(1f)) {
                // Unlimited accounts show no counts; otherwise, for example, usedSeats 3 and
                // seatLimit 5 render "Starter Team • 3 / 5 Operatives".
                Text(
                    text = if (acc.isUnlimited) "Business Team • Unlimited Seats" else "Starter Team • ${acc.usedSeats} / ${acc.seatLimit} Operatives",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // This line depends only on whether a refresh token is stored, so a linked account
                // never shows the button below.
                Text(
                    text = if (acc.hasOfflineRefreshToken) "✅ 24/7 offline Drive sync linked" else "⚡ Team bridge active",
                    color = HubEmerald,
                    fontSize = 10.sp
                )
            }

            // Offer offline linking only when a web client id is set but no refresh token is stored yet
            if (!acc.hasOfflineRefreshToken && !acc.webClientId.isBlank()) {
                // The click only forwards this row's project, and whatever linking follows happens
                // in the view model.
                OutlinedButton(
                    onClick = { viewModel.requestOfflineBridgeAccess(project) },
                    modifier = Modifier.height(28.dp),
                    shape = RoundedCornerShape(7.dp),
                    border = BorderStroke(1.dp, HubAccent),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The small font and tight content padding keep the label within the fixed 28
                    // dp button height.
                    Text("Link 24/7 Sync", fontSize = 9.sp, color = HubAccent, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
