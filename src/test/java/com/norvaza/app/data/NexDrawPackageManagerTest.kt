/*
 * Round-trips one drawing through the package manager. A PDF base file, a photo and a two-page
 * annotation map are exported to a .nexdraw archive, the archive is recognised, and then it is
 * imported into the same local store. The import must create a new local-only record with copied
 * files, keep the exporter's name and scale, and point every photo reference at the copied photo.
 */
package com.norvaza.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinPhotoAttachment
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TextAnnotation
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NexDrawPackageManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun exportThenImportGivesBackDrawingPagesAndPhotos() = runBlocking {
        // The manager and the assertions share this store, so the imported record and the photos
        // folder can be checked through it.
        val store = LocalBlueprintStore(context)
        val manager = NexDrawPackageManager(context, store)
        val base = File(store.blueprintsDir, "bp_1.pdf").apply { writeText("%PDF-1.4 sheet") }
        // Page 1 refers to this photo three times: as the photo's url, as its localPath and as a
        // pin attachment. Each reference must be repointed after import.
        val photo = File(store.photosDir, "site.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val pages = mapOf(
            1 to PageAnnotations(
                texts = mutableListOf(TextAnnotation(text = "Door")),
                photos = mutableListOf(PhotoAnnotation(url = photo.path, localPath = photo.path, caption = "wall")),
                pins = mutableListOf(PinAnnotation(photos = mutableListOf(PinPhotoAttachment(photo.path, photo.path))))
            ),
            2 to PageAnnotations(texts = mutableListOf(TextAnnotation(text = "Stair")))
        )
        val drawing = DrawingRecord(
            id = -5, localId = "bp_1", name = "Level 1", scaleRatio = 0.5, updatedByName = "Ann",
            annotationsData = AnnotationsEnvelope.serialize(pages), localFilePath = base.path
        )
        val archive = Uri.fromFile(File(context.cacheDir, "Level 1.nexdraw"))
        manager.exportToUri(drawing, null, null, archive).getOrThrow()
        // The name given here has no .nexdraw ending, yet the check is expected to pass, so
        // recognition cannot rest on that name.
        assertTrue(manager.isNexDrawArchive(archive, "export.bin"))

        // The importing user's name is passed here, yet the record keeps the exporter's
        // updatedByName, as checked below.
        val imported = manager.importFromUri(archive, -1, "My Blueprints", "Bob").getOrThrow()
        // The store holds exactly the imported record, so the import adds one record and nothing
        // else.
        assertEquals(listOf(imported), store.getLocalDrawings())
        assertEquals("Level 1", imported.name)
        assertEquals(0.5, imported.scaleRatio!!, 0.0)
        assertEquals("Ann", imported.updatedByName)
        assertEquals(StorageSyncState.LOCAL_ONLY, imported.syncState)
        // The base PDF is copied to a new path rather than reused, and the copy's content must
        // match the original.
        assertNotEquals(base.path, imported.localFilePath)
        assertEquals("%PDF-1.4 sheet", File(imported.localFilePath!!).readText())

        val back = AnnotationsEnvelope.parse(imported.annotationsData)
        assertEquals(listOf("Door"), back.getValue(1).texts.map { it.text })
        assertEquals(listOf("Stair"), back.getValue(2).texts.map { it.text })
        val restored = back.getValue(1).photos.single()
        assertEquals("wall", restored.caption)
        assertEquals(store.photosDir, File(restored.localPath!!).parentFile)
        assertNotEquals(photo.path, restored.localPath)
        assertEquals(listOf<Byte>(1, 2, 3), File(restored.localPath!!).readBytes().toList())
        // The restored photo's url equals its new local path, so no reference to the exported file
        // is left.
        assertEquals(restored.localPath, restored.url)
        assertEquals(restored.localPath, back.getValue(1).pins.single().photos!!.single().localPath)
    }
}
