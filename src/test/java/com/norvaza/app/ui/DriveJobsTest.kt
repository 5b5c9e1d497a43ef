/*
 * Runs Google Drive jobs through the screen, using the base class's helpers to tap, wait, and set
 * up Drive projects and drawings. Results are checked in three places: the banner text, the view
 * model's drawings, and HostStandIns.drive, whose files can be read by id. A separate
 * GoogleDriveSyncClient acts as another device or writer on the same account. Revoking tokens
 * through StandInAccounts drives the failure cases.
 */
package com.norvaza.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.norvaza.app.data.GoogleDriveSyncClient
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.stubs.HostStandIns
import com.norvaza.app.stubs.StandInAccounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveJobsTest : StandInScreenTest() {
    /**
     * Read from HostStandIns on each access.
     */
    private val drive get() = HostStandIns.drive

    /**
     * One-page annotations JSON with one text annotation per string.
     */
    private fun pages(vararg texts: String) =
        AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(texts = texts.map { TextAnnotation(text = it) }.toMutableList())))

    /**
     * Reads the annotations straight from Drive through a new client, independent of the view
     * model's copy.
     */
    private fun driveAnnotations(fileId: String) =
        runBlocking { GoogleDriveSyncClient(rule.activity.application).fetchAnnotationPayloadByFileId(fileId) }.getOrThrow().annotationsData

    /**
     * Sorted so merged results compare equal regardless of the order the merge produced.
     */
    private fun texts(json: String?) = AnnotationsEnvelope.parse(json).getValue(1).texts.map { it.text }.sorted()

    @Test
    fun connectAsksConsentShowsTheAccountAndDisconnects() {
        tap("☁ Connect")
        tap("Sign in with Google")
        // Consent must be given before sign-in completes. The test then waits for the connection
        // and for loading to end.
        allowConsent()
        waitFor { vm.isCloudConnected && !vm.isLoading }
        rule.onNodeWithText("ava.tester@mail.example").assertExists()
        rule.onNodeWithText("Ava Tester").assertExists()
        // Signing in also sets the local author name from the account's display name.
        assertEquals("Ava Tester", vm.localStore.getLocalAuthorName())
        tap("Disconnect Google Drive")
        waitForBanner("Disconnected from Google Drive")
        // After disconnecting, the view model no longer reports a cloud sign-in, and the sign-in
        // button returns.
        assertFalse(vm.isSignedInToCloud())
        rule.onNodeWithText("Sign in with Google").assertExists()
    }

    @Test
    fun createsDriveProjectFromHubAndRefreshBringsAnotherDevicesProject() {
        connectFromHub()
        tap("☁ Cloud")
        tap("New Project")
        rule.onAllNodesWithText("Name").onFirst().performTextReplacement("Tower A")
        tap("Create")
        waitForBanner("Created Google Drive project \"Tower A\"")
        waitFor { vm.projects.any { it.name == "Tower A" } }
        val folder = drive.file(vm.projects.first { it.name == "Tower A" }.cloudProjectId!!)!!
        // The project folder carries a nexdraw_project app property set to true.
        assertEquals("true", folder.appProperties["nexdraw_project"])
        // Another device of the same account adds a project; a refresh lists it.
        runBlocking { GoogleDriveSyncClient(rule.activity.application).createDriveProject("Tower B", "") }.getOrThrow()
        rule.runOnUiThread { vm.refreshCloudWorkspace() }
        // The count of 2 covers Tower A and Tower B; no drawings exist yet.
        assertEquals("Synced 2 Drive project(s) & 0 drawing(s)", waitForBanner("Synced"))
        assertTrue(vm.projects.any { it.name == "Tower B" && it.isCloudProject })
    }

    @Test
    fun movingALocalDrawingUploadsItAndDownloadBringsItBack() {
        connectFromHub()
        val project = createDriveProject("Site")
        val local = localDrawing("Ground floor", annotations = pages("N1"))
        // The bytes are kept to compare with what lands on Drive and with the later download.
        val bytes = File(local.localFilePath!!).readBytes()
        rule.onAllNodesWithText("⋮").onFirst().performClick()
        // Moving a local drawing into a Drive project uploads it.
        tap("Move to Site")
        waitForBanner("Uploaded \"Ground floor\" to Site")
        // Lets the remaining work finish before the record is read.
        settle()
        val up = drawing("Ground floor")
        assertEquals(StorageSyncState.SYNCED_CLOUD, up.syncState)
        assertEquals(project.id, up.projectId)
        // The Drive copy holds the same bytes as the local PDF, and the annotations file holds the
        // note N1.
        assertArrayEquals(bytes, drive.file(up.driveFileId!!)!!.content)
        assertTrue(drive.file(up.driveAnnotationsFileId!!)!!.content.decodeToString().contains("N1"))
        // A drawing another device uploaded is listed from the cloud and downloaded on request.
        val roof = File(rule.activity.filesDir, "roof.pdf").apply { writeBytes(bytes) }
        runBlocking {
            GoogleDriveSyncClient(rule.activity.application).uploadBlueprintToFolder(project.cloudProjectId!!, "Roof", roof, pages("R1"))
        }.getOrThrow()
        // The source file is deleted, so the later local copy can only come from Drive.
        roof.delete()
        rule.runOnUiThread { vm.refreshCloudWorkspace() }
        // Waits until the listing shows Roof as cloud-only and loading has ended.
        waitFor { vm.drawings.any { it.name == "Roof" && it.syncState == StorageSyncState.CLOUD_ONLY } && !vm.isLoading }
        // Clears the refresh banner, so the next banner is the download's.
        rule.runOnUiThread { vm.dismissBanner() }
        rule.onNodeWithText("⬇ Download").performClick()
        waitForBanner("Saved \"Roof\" on device")
        val down = drawing("Roof")
        assertEquals(StorageSyncState.SYNCED_CLOUD, down.syncState)
        assertArrayEquals(bytes, File(down.localFilePath!!).readBytes())
        // The annotations are downloaded from Drive as well.
        assertEquals(listOf("R1"), texts(down.annotationsData))
    }

    @Test
    fun savingMergesAChangeAnotherWriterMadeOnTheServer() {
        connectFromHub()
        val project = createDriveProject("Merge")
        val synced = uploadedDrawing("Level 2", project, pages("base"))
        // Another writer saves a note to the same annotations file on Drive.
        runBlocking {
            // Writes to the same annotations file id that the local record holds.
            GoogleDriveSyncClient(rule.activity.application).saveAnnotationPayload(
                project.cloudProjectId!!, "Level 2", synced.driveAnnotationsFileId, pages("base", "theirs"), null, "Bob"
            )
        }.getOrThrow()
        // The local save holds base plus mine but not theirs, so saving must fetch and merge the
        // server's change.
        rule.runOnUiThread { vm.saveAnnotations(synced, AnnotationsEnvelope.parse(pages("base", "mine")), null) }
        assertEquals("Synced to team Drive & merged 1 teammate update(s)!", waitForBanner("merged"))
        // Both the local record and the file on Drive end up with all three notes.
        assertEquals(listOf("base", "mine", "theirs"), texts(drawing("Level 2").annotationsData))
        assertEquals(listOf("base", "mine", "theirs"), texts(driveAnnotations(synced.driveAnnotationsFileId!!)))
    }

    @Test
    fun syncChipUploadsLocalDrawingsAndMergesOfflineEdits() {
        connectFromHub()
        val project = createDriveProject("Yard")
        uploadedDrawing("Gate", project, pages("g"))
        // Marked MODIFIED_OFFLINE so the sync chip counts it as a pending edit.
        val edited = drawing("Gate").copy(annotationsData = pages("g", "offline"), syncState = StorageSyncState.MODIFIED_OFFLINE)
        rule.runOnUiThread { vm.localStore.upsertLocalDrawing(edited); vm.drawings = vm.localStore.getLocalDrawings() }
        // A drawing that exists only on this device, to be uploaded by the sync.
        localDrawing("Fence")
        tap("⟳ Sync pending")
        assertEquals("Uploaded 1 local drawing(s) & synced 1 edit(s) to Google Drive!", waitForBanner("Uploaded"))
        val fence = drawing("Fence")
        assertEquals(StorageSyncState.SYNCED_CLOUD, fence.syncState)
        // A local drawing outside any Drive project goes into a Drive folder named My Blueprints.
        assertEquals("My Blueprints", drive.file(fence.driveFolderId!!)!!.name)
        // The offline edit reached the existing annotations file on Drive.
        assertEquals(listOf("g", "offline"), texts(driveAnnotations(edited.driveAnnotationsFileId!!)))
    }

    @Test
    fun editorPhotoGoesToThePhotosFolderAndOpeningFetchesDrivePhotos() {
        connectFromHub()
        val project = createDriveProject("Photos")
        val photo = File(rule.activity.filesDir, "site.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val url = runBlocking { vm.uploadPhotoIfCloudConnected(project.id, photo) }!!
        val stored = drive.file(url.removePrefix("gdrive://"))!!
        assertEquals("Photos", drive.file(stored.parents.single())!!.name)
        // The Photos folder sits inside the project's Drive folder.
        assertEquals(project.cloudProjectId, drive.file(stored.parents.single())!!.parents.single())
        // A drawing whose annotations hold only the gdrive:// link, as another device saved it.
        val ann = AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(photos = mutableListOf(PhotoAnnotation(url = url)))))
        localDrawing("Facade", annotations = ann)
        rule.runOnUiThread { vm.localStore.upsertLocalDrawing(drawing("Facade").copy(id = 77)); vm.drawings = vm.localStore.getLocalDrawings() }
        tap("Facade")
        waitFor { vm.activeEditingDrawing != null }
        // Opening the drawing fetched the linked photo into a local file with the same bytes.
        val local = AnnotationsEnvelope.parse(vm.activeEditingDrawing!!.annotationsData).getValue(1).photos.single().localPath!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(local).readBytes())
    }

    @Test
    fun deletingACloudDrawingRemovesItsDriveFiles() {
        connectFromHub()
        val project = createDriveProject("Old")
        val up = uploadedDrawing("Shed", project, pages("x"))
        rule.onAllNodesWithText("⋮").onFirst().performClick()
        tap("Delete")
        waitForBanner("Deleted \"Shed\"")
        // Both the drawing file and its annotations file are gone from Drive.
        assertNull(drive.file(up.driveFileId!!))
        assertNull(drive.file(up.driveAnnotationsFileId!!))
        assertFalse(vm.drawings.any { it.name == "Shed" })

        val kept = uploadedDrawing("Barn", project, pages("y"))
        // With tokens revoked, the local delete still goes ahead while the Drive delete fails, and
        // the banner reports both.
        StandInAccounts.revokeTokens("ava.tester@mail.example")
        rule.onAllNodesWithText("⋮").onFirst().performClick()
        tap("Delete")
        assertEquals(
            "Deleted \"Barn\" on this device; Google Drive delete failed: Google Drive delete failed (401): Request had invalid authentication credentials.",
            waitForBanner("Deleted \"Barn\"")
        )
        // The Drive file remains after the failed delete.
        assertTrue(drive.file(kept.driveFileId!!) != null)
    }

    @Test
    fun anExpiredTokenIsClearedAndTheNextCallSignsInAgain() {
        connectFromHub()
        StandInAccounts.revokeTokens("ava.tester@mail.example")
        // The call fails while the token is expired, and the banner asks for a refresh.
        rule.runOnUiThread { vm.createGoogleDriveProject("Late") }
        assertEquals("Failed to create Drive folder: Google Drive token expired — tap Sync to refresh.", waitForBanner("Failed"))
        // The same project can then be created, since the next call signs in again.
        createDriveProject("Late")
    }

    @Test
    fun aDriveErrorMessageReachesTheBanner() {
        connectFromHub()
        val project = createDriveProject("Gone")
        val id = uploadedDrawing("Lost", project, pages("x")).driveFileId!!
        // Deletes the Drive file behind the local record, so its download must fail.
        runBlocking { GoogleDriveSyncClient(rule.activity.application).deleteDriveDrawing(id, "") }.getOrThrow()
        rule.runOnUiThread { vm.downloadCloudDrawingToDevice(drawing("Lost")) }
        // Drive's 404 message reaches the banner after the Download failed prefix.
        assertEquals("Download failed: Drive download failed (404): File not found: $id.", waitForBanner("Download failed"))
    }
}
