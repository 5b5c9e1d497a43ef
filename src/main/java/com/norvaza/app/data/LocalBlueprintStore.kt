/*
 * The app's storage on the device. It keeps the project list (local folders with negative ids plus
 * a cache of cloud projects), every DrawingRecord, and the local author name, and it owns the
 * blueprints and photos folders under filesDir. The lists are saved as JSON files next to those
 * folders, so a restart sees the same projects and drawings. Cloud refreshes are merged in so that
 * offline edits and downloaded files survive them.
 */
package com.norvaza.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All reads and writes of the two lists go through one lock, because imports and downloads write
 * from IO threads while the view model reads on the main thread.
 */
class LocalBlueprintStore(private val context: Context) {

    private val gson = Gson()
    private val lock = Any()
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val projectsFile = File(context.filesDir, "nexdraw_projects.json")
    private val drawingsFile = File(context.filesDir, "nexdraw_drawings.json")

    /** Base files of drawings: imports, downloads, blank sheets and saved copies. */
    val blueprintsDir: File = File(context.filesDir, "blueprints").apply { mkdirs() }

    /** Photo files placed on drawings, including those unpacked from .nexdraw packages. */
    val photosDir: File = File(context.filesDir, "photos").apply { mkdirs() }

    fun getLocalAuthorName(): String = prefs.getString(KEY_AUTHOR_NAME, null) ?: "Me"

    fun setLocalAuthorName(name: String) {
        prefs.edit().putString(KEY_AUTHOR_NAME, name).apply()
    }

    /**
     * Never empty: when no local folder is stored, the default one (the Project defaults: id -1,
     * "My Blueprints") leads the list.
     */
    fun getProjects(): List<Project> = synchronized(lock) {
        val stored = readList(projectsFile, Array<Project>::class.java)
        if (stored.any { !it.isCloudProject }) stored else listOf(Project()) + stored
    }

    fun saveProjects(projects: List<Project>) = synchronized(lock) {
        writeList(projectsFile, projects)
    }

    fun getLocalDrawings(): List<DrawingRecord> = synchronized(lock) {
        readList(drawingsFile, Array<DrawingRecord>::class.java)
    }

    fun saveLocalDrawings(drawings: List<DrawingRecord>) = synchronized(lock) {
        writeList(drawingsFile, drawings)
    }

    /** The new folder gets the next negative id below every stored one. */
    fun createLocalProject(name: String, description: String): Project = synchronized(lock) {
        val projects = getProjects()
        val newId = minOf(projects.minOf { it.id }, 0) - 1
        val project = Project(
            id = newId,
            name = name.trim(),
            description = description.trim(),
            createdAt = now(),
            myRole = "owner"
        )
        saveProjects(projects + project)
        project
    }

    /**
     * A null description keeps the old one. The drawings in the folder take the new name too.
     */
    fun renameLocalProject(projectId: Int, newName: String, newDescription: String?): List<Project> = synchronized(lock) {
        val cleanName = newName.trim()
        val projects = getProjects().map {
            if (it.id == projectId) it.copy(name = cleanName, description = newDescription?.trim() ?: it.description) else it
        }
        saveProjects(projects)
        saveLocalDrawings(getLocalDrawings().map { if (it.projectId == projectId) it.copy(projectName = cleanName) else it })
        projects
    }

    /**
     * Returns the remaining projects and drawings. The folder's drawings are deleted with their
     * files, or moved to the first remaining local folder (the default one when none remains).
     */
    fun deleteLocalProject(projectId: Int, deleteContainedDrawings: Boolean): Pair<List<Project>, List<DrawingRecord>> = synchronized(lock) {
        saveProjects(getProjects().filterNot { it.id == projectId })
        val projects = getProjects()
        val (contained, others) = getLocalDrawings().partition { it.projectId == projectId }
        val drawings = if (deleteContainedDrawings) {
            contained.forEach { deleteLocalFile(it) }
            others
        } else {
            val target = projects.first { !it.isCloudProject }
            others + contained.map { it.copy(projectId = target.id, projectName = target.name) }
        }
        saveLocalDrawings(drawings)
        projects to drawings
    }

    /**
     * Replaces the stored record with the same localId or the same positive id (the rule of the
     * view model's replaceDrawingInState) where it stood; a new record goes first.
     */
    fun upsertLocalDrawing(drawing: DrawingRecord) = synchronized(lock) {
        val drawings = getLocalDrawings()
        val matches: (DrawingRecord) -> Boolean = { (drawing.id > 0 && it.id == drawing.id) || it.localId == drawing.localId }
        val index = drawings.indexOfFirst(matches)
        val rest = drawings.filterNot(matches).toMutableList()
        if (index < 0) rest.add(0, drawing) else rest.add(minOf(index, rest.size), drawing)
        saveLocalDrawings(rest)
    }

    fun renameDrawing(localId: String, newName: String): DrawingRecord? =
        updateDrawing(localId) { it.copy(name = newName) }

    fun moveDrawingToProject(localId: String, target: Project): DrawingRecord? =
        updateDrawing(localId) { it.copy(projectId = target.id, projectName = target.name) }

    /** Removes the record and its base file on the device. */
    fun deleteLocalDrawing(drawing: DrawingRecord) = synchronized(lock) {
        deleteLocalFile(drawing)
        saveLocalDrawings(getLocalDrawings().filterNot { it.localId == drawing.localId || (drawing.id > 0 && it.id == drawing.id) })
    }

    /**
     * Copies a picked file into the blueprints folder as a LOCAL_ONLY drawing with a negative id.
     * The name is the custom one when given, else the file's display name without its extension.
     */
    suspend fun importLocalUriToPhone(
        uri: Uri,
        customDrawingName: String?,
        projectId: Int,
        projectName: String?,
        authorName: String
    ): Result<DrawingRecord> = withContext(Dispatchers.IO) {
        runCatching {
            val displayName = queryDisplayName(uri) ?: uri.lastPathSegment ?: "Drawing"
            val mime = context.contentResolver.getType(uri)
            val ext = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT).ifBlank {
                when {
                    mime == "image/png" -> "png"
                    mime == "image/jpeg" -> "jpg"
                    else -> "pdf"
                }
            }
            val localId = "bp_${System.currentTimeMillis()}"
            val dest = File(blueprintsDir, "$localId.$ext")
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Could not open the selected file.")
            input.use { src -> dest.outputStream().use { src.copyTo(it) } }
            val record = DrawingRecord(
                id = -((System.currentTimeMillis() % 1_000_000).toInt() + 1),
                localId = localId,
                projectId = projectId,
                projectName = projectName,
                name = customDrawingName?.trim()?.takeIf { it.isNotBlank() } ?: displayName.substringBeforeLast('.'),
                originalPath = displayName,
                updatedByName = authorName,
                updatedAt = now(),
                localFilePath = dest.absolutePath,
                syncState = StorageSyncState.LOCAL_ONLY
            )
            upsertLocalDrawing(record)
            record
        }
    }

    /**
     * The cloud list replaces the cached cloud projects; local folders stay first. Returns and
     * saves the merged list.
     */
    fun mergeCloudAndLocalProjects(cloudProjects: List<Project>): List<Project> = synchronized(lock) {
        val merged = getProjects().filterNot { it.isCloudProject } + cloudProjects.distinctBy { it.id }
        saveProjects(merged)
        merged
    }

    /**
     * The cloud list replaces the cached cloud drawings, while local-only drawings stay. A cloud
     * drawing already on the device keeps its localId and local file; one with offline edits
     * (MODIFIED_OFFLINE) also keeps its annotations, scale and last synced base, and stays even
     * when the cloud no longer lists it, so no edit is lost before it is synced.
     */
    fun mergeCloudAndLocalDrawings(cloudDrawings: List<DrawingRecord>): List<DrawingRecord> = synchronized(lock) {
        val stored = getLocalDrawings()
        val localOnly = stored.filter { !it.isCloudBacked }
        val storedCloud = stored.filter { it.isCloudBacked }
        val merged = cloudDrawings.map { cloud ->
            val local = storedCloud.firstOrNull { it.id == cloud.id || it.localId == cloud.localId } ?: return@map cloud
            when {
                local.syncState == StorageSyncState.MODIFIED_OFFLINE -> cloud.copy(
                    localId = local.localId,
                    localFilePath = local.localFilePath,
                    syncState = StorageSyncState.MODIFIED_OFFLINE,
                    annotationsData = local.annotationsData,
                    scaleRatio = local.scaleRatio ?: cloud.scaleRatio,
                    baseCloudAnnotationsData = local.baseCloudAnnotationsData
                )
                !local.localFilePath.isNullOrBlank() -> cloud.copy(
                    localId = local.localId,
                    localFilePath = local.localFilePath,
                    syncState = StorageSyncState.SYNCED_CLOUD
                )
                else -> cloud
            }
        }
        val keptEdits = storedCloud.filter { local ->
            local.syncState == StorageSyncState.MODIFIED_OFFLINE && merged.none { it.id == local.id || it.localId == local.localId }
        }
        val result = localOnly + merged + keptEdits
        saveLocalDrawings(result)
        result
    }

    /** Display name of a content URI, or null when the provider gives none. */
    fun queryDisplayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun updateDrawing(localId: String, change: (DrawingRecord) -> DrawingRecord): DrawingRecord? = synchronized(lock) {
        val drawings = getLocalDrawings()
        val current = drawings.firstOrNull { it.localId == localId } ?: return null
        val updated = change(current)
        saveLocalDrawings(drawings.map { if (it.localId == localId) updated else it })
        updated
    }

    private fun deleteLocalFile(drawing: DrawingRecord) {
        drawing.localFilePath?.takeIf { it.isNotBlank() }?.let { runCatching { File(it).delete() } }
    }

    private fun <T> readList(file: File, type: Class<Array<T>>): List<T> =
        runCatching { gson.fromJson(file.readText(Charsets.UTF_8), type)?.toList() }.getOrNull().orEmpty()

    /** Written to a temp file first and renamed, so a crash mid-write leaves the old list. */
    private fun writeList(file: File, items: List<Any>) {
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(gson.toJson(items), Charsets.UTF_8)
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText(Charsets.UTF_8), Charsets.UTF_8)
            temp.delete()
        }
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())

    companion object {
        private const val PREFS_NAME = "nexdraw_local_store_v1"
        private const val KEY_AUTHOR_NAME = "local_author_name"
    }
}
