/*
 * Shows a compact amber badge inside a row: a small premium icon, a 4dp gap, then a bold one-line
 * label whose wording depends on the account status passed in.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvaza.app.model.TeamAccountStatus

@Composable
internal fun RowScope.AccountStatusBadge(acc: TeamAccountStatus) {
    // The null content description leaves the icon silent for accessibility services, so only the
    // label is read.
    Icon(Icons.Default.WorkspacePremium, null, modifier = Modifier.size(13.dp), tint = HubAmber)
    Spacer(Modifier.width(4.dp))
    // The label reads "Plan" when acc.canHostTeams is true and "Host Team" otherwise; softWrap
    // false with maxLines 1 keeps it on a single line in a tight row.
    Text(
        if (acc.canHostTeams) "Plan" else "Host Team",
        color = HubAmber,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
    )
}
