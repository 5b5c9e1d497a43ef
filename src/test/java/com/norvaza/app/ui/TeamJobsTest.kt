package com.norvaza.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.stubs.HostStandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TeamJobsTest : StandInScreenTest() {
    private val host = "ava.tester@mail.example"
    private val drive get() = HostStandIns.drive

    /**
     * Builds an annotations payload with one text annotation per argument, all on page 1. For
     * example, pages("host", "bob") puts two texts on page 1, and the bridge test then finds "bob"
     * in the Drive file.
     */
    private fun pages(vararg texts: String) =
        AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(texts = texts.map { TextAnnotation(text = it) }.toMutableList())))

    private fun type(label: String, text: String) = rule.onAllNodesWithText(label).onFirst().performTextReplacement(text)

    /** The host (on [plan]) connects, puts a drawing in a Drive project and shares it after the offline-sync consent. */
    private fun hostSharedProject(plan: String = "starter_10"): Pair<Project, String> {
        // The plan is set before connecting, as every test that hosts does; a test that sets none
        // sees the free tier.
        HostStandIns.bridge.plans[host] = plan
        connectFromHub()
        val project = createDriveProject("Team Site")
        uploadedDrawing("Plan A", project, pages("host"))
        // Sharing launches a consent screen, so allowConsent must come before the banner can
        // appear.
        rule.runOnUiThread { vm.enableTeamSharingForProject(project) }
        allowConsent()
        waitForBanner("Team sharing active!")
        return project to vm.activeTeamProjectInfo!!.inviteCode
    }

    private fun switchAccount(email: String, name: String) {
        // Waiting for the disconnect banner keeps the account swap from starting while the old
        // session is still closing.
        rule.runOnUiThread { vm.disconnectGoogleDrive() }
        waitForBanner("Disconnected")
        HostStandIns.useAccount(email, name)
        connectFromHub()
    }

    private fun joinFromHub(code: String) {
        tap("☁ Cloud")
        tap("Join Team by Code")
        type("Invite code", code)
        tap("Join")
    }

    @Test
    fun plansDialogTellsTheUserBillingIsUnpaidAndRestoreFindsNothing() {
        connectFromHub()
        tap("☁ Cloud")
        // No plan was set in the bridge for this account, so the hub shows the free tier.
        rule.onNodeWithText("Free Tier • Join Team Projects Free").assertExists()
        tap("Upgrade")
        rule.onNodeWithText("NexDraw Team Plans").assertExists()
        rule.onNodeWithText("Free (Join Teams Free)").assertExists()
        tap("Subscribe — Starter Team (10 Seats)")
        // Billing is unavailable on the host, so both subscribe and restore end in the same banner
        // and the tier stays free.
        waitForBanner("Google Play Billing is not available")
        rule.runOnUiThread { vm.dismissBanner() }
        tap("Restore purchases")
        waitForBanner("Google Play Billing is not available")
        assertEquals("free", vm.teamAccountStatus.planTier)
    }

    @Test
    fun accountStatusShowsAPlanGivenInTheHubAndTheBadge() {
        HostStandIns.bridge.plans[host] = "starter_10"
        connectFromHub()
        tap("☁ Cloud")
        // Plan starter_10 gives 10 seats, and none are used before anyone is invited.
        rule.onNodeWithText("Team Host: 0/10 Operatives").assertExists()
        tap("Close")
        tap("📁 Projects")
        tap("Plan")
        rule.onNodeWithText("Starter Team (Up to 10 Operatives)").assertExists()
        rule.onNodeWithText("Current Active Plan").assertExists()
    }

    @Test
    fun hostSharesAProjectLinksOfflineSyncAndManagesMembers() {
        HostStandIns.bridge.plans[host] = "starter_10"
        connectFromHub()
        val project = createDriveProject("Crew")
        tap("☁ Cloud")
        tap("Share")
        // The dialog's roster load ends before sharing starts.
        settle()
        tap("Link 24/7 Sync")
        allowConsent()
        // The invite code is the banner's last space-separated word.
        val code = waitForBanner("Team sharing active! Invite code: ").substringAfterLast(' ')
        waitFor { vm.teamAccountStatus.hasOfflineRefreshToken }
        settle()
        rule.onNodeWithText("Team join code: $code").assertExists()
        // The code must be exactly six characters, each an uppercase letter or a digit.
        assertTrue(Regex("[A-Z0-9]{6}").matches(code))
        rule.onNodeWithText("Drive folder: https://drive.google.com/drive/folders/${project.cloudProjectId}").assertExists()
        type("Member e-mail", "bob@mail.example")
        tap("Viewer (Read Only)")
        tap("Invite")
        waitForBanner("Invited bob@mail.example as VIEWER!")
        tap("Role")
        waitForBanner("Updated bob@mail.example to EDITOR")
        waitFor { vm.activeTeamProjectInfo?.members?.any { it.email == "bob@mail.example" && it.role == "editor" } == true }
        tap("Remove")
        waitForBanner("Removed bob@mail.example")
        waitFor { vm.activeTeamProjectInfo?.members?.none { it.email == "bob@mail.example" } == true }
        // Removing the only invited member brings the used seat count back to zero.
        assertEquals(0, vm.teamAccountStatus.usedSeats)
    }

    @Test
    fun aSecondAccountJoinsByCodeAndWorksOnTheSharedDrawingThroughTheBridge() {
        val (hostProject, code) = hostSharedProject()
        // The host's local bytes are read before the account switch, so the joiner's download can
        // be compared byte for byte.
        val bytes = File(drawing("Plan A").localFilePath!!).readBytes()
        switchAccount("bob@mail.example", "Bob Builder")
        joinFromHub(code)
        waitForBanner("Joined \"Team Site\" (hosted by Ava Tester • EDITOR)")
        waitFor { vm.drawings.any { it.name == "Plan A" } }
        val team = vm.projects.first { it.name == "Team Site" }
        assertTrue(team.isBridgeSharedProject)
        // A joined drawing starts as cloud-only until the user downloads it.
        assertEquals(StorageSyncState.CLOUD_ONLY, drawing("Plan A").syncState)
        tap("⬇ Download")
        waitForBanner("Saved \"Plan A\" on device")
        assertArrayEquals(bytes, File(drawing("Plan A").localFilePath!!).readBytes())
        // Annotations saved through the bridge land in the manager's Drive file.
        val opened = drawing("Plan A")
        rule.runOnUiThread { vm.saveAnnotations(opened, AnnotationsEnvelope.parse(pages("host", "bob")), null) }
        waitForBanner("Saved & synced straight to Manager's Google Drive!")
        assertTrue(drive.file(opened.driveAnnotationsFileId!!)!!.content.decodeToString().contains("bob"))
        // A photo and a blueprint uploaded through the bridge go into the team's folder.
        val photo = File(rule.activity.filesDir, "crack.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        val url = runBlocking { vm.uploadPhotoIfCloudConnected(team.id, photo) }!!
        val stored = drive.file(url.removePrefix("gdrive://"))!!
        // The photo's folder must sit directly inside the host's project folder, which means a
        // subfolder of the team's folder.
        assertEquals(hostProject.cloudProjectId, drive.file(stored.parents.single())!!.parents.single())
        localDrawing("Bob sketch")
        rule.runOnUiThread { vm.moveDrawingToProject(drawing("Bob sketch"), team) }
        waitForBanner("Uploaded \"Bob sketch\" to Team Site")
        assertEquals(listOf(hostProject.cloudProjectId), drive.file(drawing("Bob sketch").driveFileId!!)!!.parents)
    }

    @Test
    fun freePlanSharingIsRefusedWithTheBridgesMessage() {
        connectFromHub()
        createDriveProject("Solo")
        tap("☁ Cloud")
        tap("Share")
        settle()
        tap("Share as a team")
        allowConsent()
        // No plan was set for this account, so the bridge refuses to host a team.
        waitForBanner("Hosting a team needs the Starter or Business Team plan. The free plan joins teams for free.")
    }

    @Test
    fun joiningRefusesABadCodeAndAFullTeamAndInvitesStopAtTheSeatLimit() {
        val (project, code) = hostSharedProject()
        // Ten invites fill every seat of starter_10, so the eleventh invite must be refused.
        for (n in 1..10) {
            rule.runOnUiThread { vm.inviteTeamMember(project, "crew$n@mail.example", "editor") }
            waitForBanner("Invited crew$n@mail.example")
        }
        rule.runOnUiThread { vm.inviteTeamMember(project, "crew11@mail.example", "editor") }
        waitForBanner("Seat limit reached: your plan has 10 seats, all in use.")
        switchAccount("bob@mail.example", "Bob Builder")
        // This code has the six-character form yet is refused as invalid.
        joinFromHub("ZZZZZZ")
        waitForBanner("Invalid invite code.")
        // The real code is refused only because all ten seats are taken.
        rule.runOnUiThread { vm.joinTeamByCode(code) }
        waitForBanner("This team has no free seats left.")
    }
}
