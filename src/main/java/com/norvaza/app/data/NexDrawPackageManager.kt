/*
 * Packs one drawing into a single ZIP-based .nexdraw archive, and unpacks such archives back into
 * local storage. Export clones the page annotations and gives every existing local photo file a
 * numbered entry name. It rewrites photo paths to point inside the archive, then writes the
 * manifest, the annotations JSON, the base sheet and the photos. Import does the reverse: it
 * extracts entries into the store's blueprint and photo folders under a fresh nx_ identifier, maps
 * archive photo paths back to the extracted files, and saves a LOCAL_ONLY DrawingRecord through
 * LocalBlueprintStore. Both I/O methods run on the IO dispatcher and report errors as
 * Result.failure instead of throwing.
 */
package com.norvaza.app.data

import android.content.Context
import android.net.Uri
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no mutable state between calls; each export or import builds its own maps, so calls can
 * run in any order.
 */
class NexDrawPackageManager(
    private val context: Context,
    private val localStore: LocalBlueprintStore
) {

    /**
     * Used only for the manifest; annotations are serialized and parsed through
     * AnnotationsEnvelope.
     */
    private val gson = Gson()

    /**
     * Written as manifest.json. Import reads only name, scaleRatio, updatedByName and updatedAt
     * from it, and finds the base sheet by its base/ prefix rather than by baseFileName.
     */
    data class PackageManifest(
        val formatVersion: Int = 1,
        val app: String = "NexDraw",
        val name: String = "Untitled Drawing",
        val baseFileName: String = "sheet.pdf",
        val scaleRatio: Double? = null,
        val updatedByName: String? = null,
        val updatedAt: String? = null
    )

    /**
     * The name is checked first: an explicit displayName, then the store's display name, then the
     * URI's last segment. A .nexdraw suffix in any letter case returns true without opening the
     * stream. Otherwise the content is sniffed, and any exception, such as an unreadable URI,
     * yields false.
     */
    fun isNexDrawArchive(uri: Uri, displayName: String? = null): Boolean {
        val name = displayName ?: localStore.queryDisplayName(uri) ?: uri.lastPathSegment ?: ""
        if (name.lowercase().endsWith(".nexdraw")) return true

        return try {
            val buffer = ByteArray(4)
            // A single read may return fewer than four bytes, and a null stream becomes 0; either
            // case fails the check below and returns false.
            val bytesRead = context.contentResolver.openInputStream(uri)?.use { input ->
                input.read(buffer)
            } ?: 0
            // Only the first two bytes are compared, but four must have been read. The stream is
            // opened a second time because the first one was consumed and closed.
            if (bytesRead == 4 && buffer[0] == 0x50.toByte() && buffer[1] == 0x4B.toByte()) {
                // It's a ZIP file, let's look inside for manifest.json
                context.contentResolver.openInputStream(uri)?.use { zipInput ->
                    var hasManifest = false
                    // Gives true only if an entry named exactly manifest.json exists; a manifest
                    // inside a folder, or under a backslash path, does not count.
                    ZipInputStream(BufferedInputStream(zipInput)).use { zis ->
                        var entry = zis.nextEntry
                        while (entry != null) {
                            if (entry.name == "manifest.json") {
                                hasManifest = true
                                // Scanning stops at the first match, so the rest of a large
                                // archive is not read.
                                break
                            }
                            entry = zis.nextEntry
                        }
                    }
                    hasManifest
                } ?: false
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Needs the drawing's base file on disk. A non-null pagesMap replaces the stored annotations,
     * and a non-null scaleRatio replaces the drawing's own.
     */
    suspend fun exportToUri(
        drawing: DrawingRecord,
        pagesMap: Map<Int, PageAnnotations>?,
        scaleRatio: Double?,
        destUri: Uri
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val localPath = drawing.localFilePath ?: throw IllegalStateException("Local base file not found on device.")
            val baseFile = File(localPath)
            if (!baseFile.exists()) throw IllegalStateException("Local base file is missing.")

            // The entry keeps the base file's real extension; only a file without one falls back
            // to pdf or png by drawing.isPdf, so an extensionless PDF base becomes sheet.pdf.
            val extension = baseFile.extension.ifBlank { if (drawing.isPdf) "pdf" else "png" }
            val baseFileName = "sheet.$extension"

            // Deep copy annotations and bundle photos
            val sourcePages = pagesMap ?: AnnotationsEnvelope.parse(drawing.annotationsData)
            val portablePages = mutableMapOf<Int, PageAnnotations>()
            // The insertion order of this map is the order in which photos are written into the
            // ZIP.
            val extractedPhotos = mutableMapOf<String, File>() // zip entry name -> physical file

            var photoCounter = 1

            // Returns the bundled entry name for a local photo path, or null when the path is
            // blank or the file is gone; null leaves that photo's fields untouched. Files are
            // matched by absolute path, so duplicates reuse a name. For example, a.png becomes
            // photo_1.png, a second reference to a.png gets photo_1.png again, and a next file
            // with no extension becomes photo_2.jpg.
            fun processPhotoPath(localPath: String?): String? {
                if (localPath.isNullOrBlank()) return null
                val file = File(localPath)
                if (!file.exists()) return null

                // Check if we already added this file
                val existingEntry = extractedPhotos.entries.find { it.value.absolutePath == file.absolutePath }?.key
                if (existingEntry != null) return existingEntry

                val ext = file.extension.ifBlank { "jpg" }
                val entryName = "photo_${photoCounter++}.$ext"
                extractedPhotos[entryName] = file
                return entryName
            }

            sourcePages.forEach { (page, pageAnnotations) ->
                // Deep clone
                val clonedPage = pageAnnotations.deepCopy()
                clonedPage.photos.forEach { photo ->
                    val entryName = processPhotoPath(photo.localPath)
                    if (entryName != null) {
                        // localPath becomes the full ZIP entry path, such as photos/photo_1.jpg,
                        // which is the same key import stores in extractedPhotoPaths. The url is
                        // replaced only when it is a local path or a file: URI; any other url is
                        // kept.
                        photo.localPath = "photos/$entryName"
                        // Point local file URLs at the bundled copy
                        if (photo.url.startsWith("/") || photo.url.startsWith("file:")) {
                            photo.url = "photos/$entryName"
                        }
                    }
                }
                // Pin photos share the same counter and lookup, so a file used by both a page
                // photo and a pin photo is bundled once.
                clonedPage.pins.forEach { pin ->
                    pin.photos?.forEach { pinPhoto ->
                        val entryName = processPhotoPath(pinPhoto.localPath)
                        if (entryName != null) {
                            pinPhoto.localPath = "photos/$entryName"
                            if (pinPhoto.url.startsWith("/") || pinPhoto.url.startsWith("file:")) {
                                pinPhoto.url = "photos/$entryName"
                            }
                        }
                    }
                }
                // Only the clone, with its rewritten paths, goes into portablePages for
                // serialization.
                portablePages[page] = clonedPage
            }

            // Setup manifest
            val manifest = PackageManifest(
                formatVersion = 1,
                app = "NexDraw",
                name = drawing.name,
                baseFileName = baseFileName,
                scaleRatio = scaleRatio ?: drawing.scaleRatio,
                updatedByName = drawing.updatedByName,
                updatedAt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())
            )

            val manifestJson = gson.toJson(manifest)
            val annotationsJson = AnnotationsEnvelope.serialize(portablePages)

            // Mode "wt" opens the destination for writing with truncation, so an existing target
            // is replaced rather than partly overwritten.
            context.contentResolver.openOutputStream(destUri, "wt")?.use { outputStream ->
                ZipOutputStream(BufferedOutputStream(outputStream)).use { zos ->
                    // 1. Manifest
                    zos.putNextEntry(ZipEntry("manifest.json"))
                    zos.write(manifestJson.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()

                    // 2. Annotations
                    zos.putNextEntry(ZipEntry("annotations.json"))
                    zos.write(annotationsJson.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()

                    // 3. Base Drawing File
                    zos.putNextEntry(ZipEntry("base/$baseFileName"))
                    // The base file is streamed under base/; import accepts any entry that starts
                    // with that prefix.
                    baseFile.inputStream().use { input ->
                        input.copyTo(zos)
                    }
                    zos.closeEntry()

                    // 4. Photos
                    extractedPhotos.forEach { (zipEntryName, physicalFile) ->
                        zos.putNextEntry(ZipEntry("photos/$zipEntryName"))
                        // Each photo is read from the file recorded at naming time; if it has
                        // vanished since, the exception ends the export as a failure.
                        physicalFile.inputStream().use { input ->
                            input.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
            } ?: throw IllegalStateException("Could not open destination file for writing.")

            // Reached only after the ZipOutputStream has been closed, so the archive is complete.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registers the extracted drawing under targetProjectId. fallbackAuthorName is used only when
     * the manifest has no non-blank updatedByName.
     */
    suspend fun importFromUri(
        sourceUri: Uri,
        targetProjectId: Int,
        targetProjectName: String?,
        fallbackAuthorName: String?
    ): Result<DrawingRecord> = withContext(Dispatchers.IO) {
        try {
            // Prefixes every extracted file name, so files from separate imports do not collide
            // unless two imports start in the same millisecond.
            val newLocalId = "nx_${System.currentTimeMillis()}"
            var manifest: PackageManifest? = null
            var annotationsJson: String? = null
            var baseFile: File? = null
            // Keys are normalized entry names such as photos/photo_1.jpg; values are the absolute
            // paths of the extracted files.
            val extractedPhotoPaths = mutableMapOf<String, String>() // zip path -> local absolute path

            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                ZipInputStream(BufferedInputStream(input)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // Backslashes become slashes, so entries written with Windows separators
                        // still match the base/ and photos/ prefixes.
                        val entryName = entry.name.replace('\\', '/')
                        // Directory entries and any name containing ".." are skipped and never
                        // extracted.
                        if (!entry.isDirectory && !entryName.contains("..")) {
                            when {
                                entryName == "manifest.json" -> {
                                    val jsonStr = zis.readBytes().toString(Charsets.UTF_8)
                                    // A manifest that fails to parse counts as absent, so the
                                    // import goes on with the fallback name and no scale.
                                    manifest = try {
                                        gson.fromJson(jsonStr, PackageManifest::class.java)
                                    } catch (_: Throwable) {
                                        null
                                    }
                                }
                                entryName == "annotations.json" -> {
                                    annotationsJson = zis.readBytes().toString(Charsets.UTF_8)
                                }
                                entryName.startsWith("base/") -> {
                                    // The extension comes from the entry name, lowercased, and
                                    // defaults to pdf when there is no dot; base/sheet.PNG gives
                                    // png.
                                    val baseExt = entryName.substringAfterLast('.', "pdf").lowercase()
                                    val destFile = File(localStore.blueprintsDir, "$newLocalId.$baseExt")
                                    destFile.outputStream().use { output ->
                                        zis.copyTo(output)
                                    }
                                    // If the archive holds several base/ entries, the last one
                                    // read becomes baseFile.
                                    baseFile = destFile
                                }
                                entryName.startsWith("photos/") -> {
                                    // Only the final segment names the saved file:
                                    // photos/photo_1.jpg is saved as <newLocalId>_photo_1.jpg in
                                    // photosDir, while the map key keeps the full entry path.
                                    val photoName = entryName.substringAfterLast('/')
                                    if (photoName.isNotBlank()) {
                                        val destPhotoFile = File(localStore.photosDir, "${newLocalId}_$photoName")
                                        destPhotoFile.outputStream().use { output ->
                                            zis.copyTo(output)
                                        }
                                        extractedPhotoPaths[entryName] = destPhotoFile.absolutePath
                                    }
                                }
                            }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } ?: throw IllegalStateException("Unable to read .nexdraw file.")

            // Checked only after the whole archive has been read; a manifest and annotations alone
            // are not enough.
            val finalBaseFile = baseFile ?: throw IllegalStateException("Invalid .nexdraw archive: missing base drawing.")

            // Restore local photo paths in annotations
            val restoredAnnotationsJson = annotationsJson?.let { json ->
                if (json.isNotBlank()) {
                    val parsed = AnnotationsEnvelope.parse(json)
                    parsed.forEach { (_, pageAnn) ->
                        pageAnn.photos.forEach { photo ->
                            val mappedLocalPath = extractedPhotoPaths[photo.localPath] ?: extractedPhotoPaths[photo.url]
                            if (mappedLocalPath != null) {
                                photo.localPath = mappedLocalPath
                                // Point archive-relative URLs at the extracted file
                                if (photo.url.startsWith("photos/")) {
                                    // Only archive-relative urls are replaced; a remote url stays
                                    // as it is, alongside the new localPath.
                                    photo.url = mappedLocalPath
                                }
                            }
                        }
                        pageAnn.pins.forEach { pin ->
                            pin.photos?.forEach { pinPhoto ->
                                val mappedLocalPath = extractedPhotoPaths[pinPhoto.localPath] ?: extractedPhotoPaths[pinPhoto.url]
                                if (mappedLocalPath != null) {
                                    pinPhoto.localPath = mappedLocalPath
                                    if (pinPhoto.url.startsWith("photos/")) {
                                        pinPhoto.url = mappedLocalPath
                                    }
                                }
                            }
                        }
                    }
                    // A null or blank annotations JSON leaves annotationsData null rather than
                    // holding an empty envelope.
                    AnnotationsEnvelope.serialize(parsed)
                } else null
            }

            // Used when the manifest lacks a non-blank name: "Site A.nexdraw" gives "Site A", and
            // a blank result falls through to "Imported NexDraw".
            val fallbackName = localStore.queryDisplayName(sourceUri)?.substringBeforeLast('.')?.ifBlank { null }
            val drawingName = manifest?.name?.takeIf { it.isNotBlank() }
                ?: fallbackName
                ?: "Imported NexDraw"

            // The id is the negated remainder of the current millis modulo 1000000, so it always
            // lies between -999999 and 0; a time ending in 123456 gives -123456. The state is
            // LOCAL_ONLY.
            val drawing = DrawingRecord(
                id = -(System.currentTimeMillis() % 1000000).toInt(),
                localId = newLocalId,
                projectId = targetProjectId,
                projectName = targetProjectName,
                name = drawingName,
                originalPath = finalBaseFile.name,
                scaleRatio = manifest?.scaleRatio,
                annotationsData = restoredAnnotationsJson,
                updatedByName = manifest?.updatedByName?.takeIf { it.isNotBlank() } ?: fallbackAuthorName,
                updatedAt = manifest?.updatedAt?.takeIf { it.isNotBlank() }
                    ?: java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date()),
                localFilePath = finalBaseFile.absolutePath,
                syncState = StorageSyncState.LOCAL_ONLY
            )

            localStore.upsertLocalDrawing(drawing)
            Result.success(drawing)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
