package com.norvaza.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalBlueprintStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalBlueprintStore(context)

    @Test
    fun defaultProjectNegativeIdsAndImportSurviveRestart() = runBlocking {
        assertEquals(listOf(-1), store.getProjects().map { it.id })
        assertEquals("Me", store.getLocalAuthorName())
        val a = store.createLocalProject(" Site A ", "")
        val b = store.createLocalProject("Site B", "")
        assertEquals("Site A", a.name)
        assertTrue(a.id < -1 && b.id < a.id)

        val picked = File(context.cacheDir, "Ground Floor.pdf").apply { writeText("%PDF-1.4 test") }
        val rec = store.importLocalUriToPhone(Uri.fromFile(picked), "", a.id, a.name, "Ann").getOrThrow()
        assertTrue(rec.id < 0)
        assertEquals("Ground Floor", rec.name)
        assertEquals(StorageSyncState.LOCAL_ONLY, rec.syncState)
        assertEquals(store.blueprintsDir, File(rec.localFilePath!!).parentFile)
        assertEquals("%PDF-1.4 test", File(rec.localFilePath!!).readText())

        store.setLocalAuthorName("Ann")
        val reopened = LocalBlueprintStore(context)
        assertEquals(listOf(-1, a.id, b.id), reopened.getProjects().map { it.id })
        assertEquals(listOf(rec), reopened.getLocalDrawings())
        assertEquals("Ann", reopened.getLocalAuthorName())
    }

    @Test
    fun mergeKeepsOfflineEditsAndLocalFilesAndReplacesCloudCache() {
        val local = DrawingRecord(id = -3, localId = "bp_1", name = "local")
        val downloaded = DrawingRecord(id = 5, localId = "gdrive_f5", localFilePath = "/x/gdrive_f5.pdf", syncState = StorageSyncState.SYNCED_CLOUD)
        val edited = DrawingRecord(
            id = 6, localId = "gdrive_f6", localFilePath = "/x/gdrive_f6.pdf", annotationsData = "local6",
            baseCloudAnnotationsData = "base6", scaleRatio = 2.0, syncState = StorageSyncState.MODIFIED_OFFLINE
        )
        val editedGone = edited.copy(id = 8, localId = "gdrive_f8")
        val stale = DrawingRecord(id = 7, localId = "gdrive_f7", syncState = StorageSyncState.CLOUD_ONLY)
        store.saveLocalDrawings(listOf(local, downloaded, edited, editedGone, stale))
        fun cloud(id: Int, ann: String) = DrawingRecord(
            id = id, localId = "gdrive_f$id", annotationsData = ann, baseCloudAnnotationsData = ann, syncState = StorageSyncState.CLOUD_ONLY
        )

        val merged = store.mergeCloudAndLocalDrawings(listOf(cloud(5, "cloud5"), cloud(6, "cloud6"), cloud(9, "cloud9")))
        val byId = merged.associateBy { it.id }
        assertEquals(setOf(-3, 5, 6, 8, 9), byId.keys)
        assertEquals("/x/gdrive_f5.pdf", byId.getValue(5).localFilePath)
        assertEquals(StorageSyncState.SYNCED_CLOUD, byId.getValue(5).syncState)
        assertEquals("cloud5", byId.getValue(5).annotationsData)
        with(byId.getValue(6)) {
            assertEquals(StorageSyncState.MODIFIED_OFFLINE, syncState)
            assertEquals("local6", annotationsData)
            assertEquals("base6", baseCloudAnnotationsData)
            assertEquals(2.0, scaleRatio!!, 0.0)
            assertEquals("/x/gdrive_f6.pdf", localFilePath)
        }
        assertEquals(StorageSyncState.CLOUD_ONLY, byId.getValue(9).syncState)
        assertEquals(merged, store.getLocalDrawings())

        val folder = store.createLocalProject("Mine", "")
        store.mergeCloudAndLocalProjects(listOf(Project(id = 40, name = "Old", cloudProjectId = "d40")))
        val projects = store.mergeCloudAndLocalProjects(listOf(Project(id = 41, name = "New", cloudProjectId = "d41")))
        assertEquals(listOf(-1, folder.id, 41), projects.map { it.id })
        assertEquals(projects, store.getProjects())
    }

    @Test
    fun deleteProjectWithOrWithoutItsDrawings() {
        val a = store.createLocalProject("A", "")
        val b = store.createLocalProject("B", "")
        val fileA = File(store.blueprintsDir, "a.pdf").apply { writeText("a") }
        store.saveLocalDrawings(
            listOf(
                DrawingRecord(id = -10, localId = "a", projectId = a.id, projectName = "A", localFilePath = fileA.path),
                DrawingRecord(id = -11, localId = "b", projectId = b.id, projectName = "B"),
            )
        )

        val (projects1, drawings1) = store.deleteLocalProject(a.id, deleteContainedDrawings = true)
        assertEquals(listOf(-1, b.id), projects1.map { it.id })
        assertEquals(listOf("b"), drawings1.map { it.localId })
        assertFalse(fileA.exists())

        val (projects2, drawings2) = store.deleteLocalProject(b.id, deleteContainedDrawings = false)
        assertEquals(listOf(-1), projects2.map { it.id })
        assertEquals(listOf(-1 to "My Blueprints"), drawings2.map { it.projectId to it.projectName })
        assertEquals(drawings2, store.getLocalDrawings())
    }

    @Test
    fun upsertMatchesOnLocalIdOrEqualPositiveId() {
        store.upsertLocalDrawing(DrawingRecord(id = 0, localId = "one", name = "v1"))
        store.upsertLocalDrawing(DrawingRecord(id = 0, localId = "two"))
        store.upsertLocalDrawing(DrawingRecord(id = 0, localId = "one", name = "v2"))
        store.upsertLocalDrawing(DrawingRecord(id = 9, localId = "cloud"))
        // A download gives the cloud drawing a new localId; the positive id still matches.
        store.upsertLocalDrawing(DrawingRecord(id = 9, localId = "gdrive_9", name = "downloaded"))
        assertEquals(
            listOf("gdrive_9" to "downloaded", "two" to "", "one" to "v2"),
            store.getLocalDrawings().map { it.localId to it.name }
        )
        assertNull(store.renameDrawing("missing", "x"))
    }
}
