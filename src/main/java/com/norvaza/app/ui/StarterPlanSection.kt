/*
 * Draws the Starter Team plan card: a title row with the price, three feature lines, and a
 * subscribe button that starts the purchase through the view model. It reads only constructor
 * values, so it holds no observable state, and showing a changed plan or activity needs a new
 * instance. The button label comes from StarterPlanButtonLabel and is fed the same active flag.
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
 * activity may be null. A purchase can only start with a non-null Activity, which is handed to
 * launchTeamSubscription together with the starter product id.
 */
internal class StarterPlanSection(
    private val isStarterActive: Boolean,
    private val activity: Activity?,
    private val viewModel: DrawingsViewModel,
    private val starterPrice: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // SpaceBetween pushes the price to the right edge, opposite the title.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Starter Team", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(starterPrice, color = HubAccent, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            Text("• Share unlimited Google Drive projects from your Drive", color = Color.White, fontSize = 11.sp)
            Text("• Up to 10 free operatives (Editor or Viewer roles)", color = Color.White, fontSize = 11.sp)
            Text("• 6-char Team Join Codes, instant revoke & 3-way sync merge", color = HubMuted, fontSize = 11.sp)
            
            // The button is disabled while Starter is active or no activity exists, and onClick
            // checks the activity again before launching. While Starter is active, the button
            // turns HubEmerald and shows the current-plan label.
            Button(
                onClick = { if (activity != null) { viewModel.launchTeamSubscription(activity, "nexdraw_team_starter_monthly") } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isStarterActive && activity != null,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isStarterActive) HubEmerald else HubAccent),
                content = { StarterPlanButtonLabel(isStarterActive)(this) }
            )
        }
    }
}
