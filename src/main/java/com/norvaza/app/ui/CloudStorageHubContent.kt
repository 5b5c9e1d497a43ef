/*
 * Renders the body of a cloud-storage dialog whose content depends on whether the view model
 * reports a cloud sign-in. Signed out, it shows only a short explanation and a sign-in button.
 * Signed in, it shows the account, its team seat status, sync and project actions, the list of
 * cloud projects and a disconnect button. Data comes in through constructor values, while the
 * sign-in state and current user are read from the view model during composition. Every button
 * that leads to another screen calls onDismiss before its follow-up callback, so this dialog
 * closes before the next one opens.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.Project
import com.norvaza.app.model.TeamAccountStatus

/**
 * Bundles the view model, account status, project list and navigation callbacks so that an
 * instance can be called like a composable function; acc and driveProjects are held as given and
 * are never refreshed here.
 */
internal class CloudStorageHubContent(
    private val viewModel: DrawingsViewModel,
    private val onDismiss: () -> Unit,
    private val onOpenJoinTeamByCode: () -> Unit,
    private val driveProjects: List<Project>,
    private val onOpenTeamPlans: () -> Unit,
    private val acc: TeamAccountStatus,
    private val onOpenCreateDriveProject: () -> Unit,
    private val onOpenShareDriveProject: (Project) -> Unit,
) {
    /**
     * Must be called from a composable context; it emits one padded column whose children are
     * chosen by the sign-in check.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: the title takes a weight of 1f, so it gets whatever width the badge
            // leaves, and it is cut to one line with an ellipsis instead of wrapping.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "☁️ Google Drive",
                    modifier = Modifier.weight(1f),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // This sign-in check runs separately from the one that picks the body branch
                // below; both read viewModel.isSignedInToCloud() during the same composition.
                if (viewModel.isSignedInToCloud()) {
                    // RoundedCornerShape(50) means 50 percent rounding, which gives a pill. The
                    // same shape is passed to both the border and the Surface, so the outline
                    // follows the filled background.
                    Surface(
                        modifier = Modifier.border(width = 1.dp, color = HubEmerald, shape = RoundedCornerShape(50)),
                        shape = RoundedCornerShape(50),
                        color = androidx.compose.ui.graphics.Color(0x2210B981),
                        content = {
                            Text(
                                text = "Connected",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                color = HubEmerald,
                                fontSize = 10.sp,
                            )
                        },
                    )
                }
            }
            // Signed-out branch: only the explanation and the sign-in button are shown. None of
            // the account, project or team controls are built until the check returns true.
            if (!viewModel.isSignedInToCloud()) {
                Text(
                    text = "Sign in with Google to back up drawings to your own /NexDraw/ Google Drive folder, or join a Project Manager's shared team project 100% free.",
                    color = HubMuted,
                    fontSize = 12.sp,
                )
                // Unlike the navigation buttons, this one does not call onDismiss, so the dialog
                // stays open while connectGoogleDrive runs.
                Button(
                    onClick = { viewModel.connectGoogleDrive() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = HubAccent),
                    content = { Text(text = "Sign in with Google") },
                )
            } else {
                // Käyttäjän tiedot ja tiimipaketin tila
                val user = viewModel.currentUser
                // user is read only on the signed-in branch. Name and email are each limited to
                // one ellipsized line, so long values cannot push the plan button out of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = user.name,
                            color = androidx.compose.ui.graphics.Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = user.email,
                            color = HubMuted,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // isUnlimited is tested first, so it wins even when canHostTeams is false.
                        // Otherwise a host sees used seats over the limit: usedSeats 3 and
                        // seatLimit 5 give "Team Host: 3/5 Operatives". Everyone else sees the
                        // free-tier note.
                        val seatNote = if (acc.isUnlimited) {
                            "Team Host: Unlimited Operatives"
                        } else if (acc.canHostTeams) {
                            "Team Host: ${acc.usedSeats}/${acc.seatLimit} Operatives"
                        } else {
                            "Free Tier • Join Team Projects Free"
                        }
                        // The colour follows canHostTeams only, not isUnlimited, so an unlimited
                        // account without canHostTeams shows its unlimited note in emerald.
                        Text(
                            text = seatNote,
                            color = if (acc.canHostTeams) HubAmber else HubEmerald,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Closes this dialog first, then opens the plans screen. The label reads
                    // Manage for hosts and Upgrade for everyone else, but the action is the same
                    // either way.
                    OutlinedButton(
                        onClick = {
                            onDismiss()
                            onOpenTeamPlans()
                        },
                        modifier = Modifier.height(30.dp),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, HubAmber),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            text = if (acc.canHostTeams) "Manage" else "Upgrade",
                            color = HubAmber,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Synkronointi ja uuden Drive-projektin luonti
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Dismisses before starting the sync, so the dialog is already closed when
                    // syncAllOfflineEditsToCloud is called. Both buttons in this row have a weight
                    // of 1f and so share its width equally.
                    Button(
                        onClick = {
                            onDismiss()
                            viewModel.syncAllOfflineEditsToCloud()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HubEmerald),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        content = { Text(text = "Sync", fontSize = 11.sp) },
                    )
                    // Follows the same dismiss-then-open order as the other navigation buttons,
                    // handing control to the project-creation flow.
                    Button(
                        onClick = {
                            onDismiss()
                            onOpenCreateDriveProject()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HubAccent),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        content = { Text(text = "New Project", fontSize = 11.sp) },
                    )
                }

                // Liity tiimiin koodilla
                OutlinedButton(
                    onClick = {
                        onDismiss()
                        onOpenJoinTeamByCode()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, HubEmerald),
                    content = { Text(text = "Join Team by Code", color = HubEmerald) },
                )

                // Projektit listaus
                if (driveProjects.isNotEmpty()) {
                    // The divider and heading sit inside the non-empty check, so an empty list
                    // leaves no divider or empty heading. The count comes from driveProjects.size;
                    // four entries give "Cloud & Team Projects (4)".
                    HorizontalDivider(color = HubBorder)
                    Text(
                        text = "Cloud & Team Projects (${driveProjects.size})",
                        color = HubAccent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Draws one card per project in list order. Background, border and padding are
                    // applied in that order, so the padding sits inside the outline.
                    for (proj in driveProjects) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(HubSurface, RoundedCornerShape(8.dp))
                                .border(1.dp, HubBorder, RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name column has a weight of 1f, so it takes all the width the
                            // optional Share button leaves. Long project names are cut to one
                            // ellipsized line.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = proj.name,
                                    color = androidx.compose.ui.graphics.Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                // isBridgeSharedProject is tested before isCloudShared, so a
                                // project with both flags is labelled as a team project. A null
                                // managerName falls back to "Manager", and the role is
                                // upper-cased: a null manager with role editor gives "👥 Team
                                // (Manager) • EDITOR". Projects with neither flag always read
                                // OWNER, whatever myRole holds.
                                val subtitle = if (proj.isBridgeSharedProject) {
                                    val managerName = proj.managerName ?: "Manager"
                                    val role = proj.myRole.uppercase()
                                    "👥 Team ($managerName) • $role"
                                } else if (proj.isCloudShared) {
                                    val role = proj.myRole.uppercase()
                                    "👥 Shared • $role"
                                } else {
                                    "☁️ My Drive • OWNER"
                                }
                                // Only bridge-shared team projects get the emerald subtitle;
                                // cloud-shared and own-drive projects both use the muted colour.
                                Text(
                                    text = subtitle,
                                    color = if (proj.isBridgeSharedProject) HubEmerald else HubMuted,
                                    fontSize = 10.sp,
                                )
                            }
                            // Share is offered when myRole is owner in any letter case, such as
                            // "Owner", and the project is not bridge-shared. A team project never
                            // shows the button, even to its owner, and non-owners of a
                            // cloud-shared project do not see it either.
                            if (proj.myRole.equals("owner", ignoreCase = true) && !proj.isBridgeSharedProject) {
                                // Passes this iteration's proj to the callback after dismissing,
                                // so the share screen receives the project whose card the button
                                // was drawn on.
                                OutlinedButton(
                                    onClick = {
                                        onDismiss()
                                        onOpenShareDriveProject(proj)
                                    },
                                    modifier = Modifier.height(28.dp),
                                    shape = RoundedCornerShape(7.dp),
                                    border = BorderStroke(1.dp, HubAmber),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                    content = { Text(text = "Share", color = HubAmber, fontSize = 10.sp) },
                                )
                            }
                        }
                    }
                }

                // Disconnect
                OutlinedButton(
                    onClick = { viewModel.disconnectGoogleDrive() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0x66EF4444)),
                    content = { Text(text = "Disconnect Google Drive", color = androidx.compose.ui.graphics.Color(0x66EF4444)) },
                )
            }
        }
    }
}
