/*
 * Stand-in for the Google Drive v3 REST API (files, multipart upload, media download and
 * overwrite, delete, permissions) and the OAuth2 userinfo endpoint, served on 127.0.0.1. Folders
 * and files (name, mimeType, parents, description, appProperties, times, last modifying user,
 * content, permissions) are kept in memory per run. Every request needs a bearer token issued by
 * the sign-in stand-in (StandInAccounts); an unknown token gets 401. Each account sees what it
 * owns and what is shared with it, directly or through a folder. The team bridge stand-in works on
 * the same store in-process, as the project manager would through Drive.
 */
package com.norvaza.app.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class DriveStandIn {

    class DriveFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, val owner: String) {
        var description: String? = null
        val appProperties = LinkedHashMap<String, String>()
        val createdTime = nowStamp()
        var modifiedTime = createdTime
        var lastModifyingEmail = owner
        var content = ByteArray(0)
        /** Permission id to (email, role); the owner's permission is implied. */
        val permissions = LinkedHashMap<String, Pair<String, String>>()
        val isFolder get() = mimeType == FOLDER_MIME
    }

    private val files = LinkedHashMap<String, DriveFile>()
    private var server: HttpServer? = null

    fun start(): Int = (server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        it.createContext("/") { ex -> serve(ex) }
        it.start()
        server = it
    }).address.port

    @Synchronized fun reset() = files.clear()

    // ---- the store, also used in-process by the team bridge stand-in ----

    @Synchronized fun file(id: String): DriveFile? = files[id]

    @Synchronized fun role(email: String, f: DriveFile): String? {
        if (f.owner == email) return "owner"
        f.permissions.values.firstOrNull { it.first == email }?.let { return it.second }
        // Files in a folder carry the folder's sharing; the folder's owner may edit them.
        return f.parents.firstNotNullOfOrNull { p -> files[p]?.let { role(email, it) } }?.let { if (it == "owner") "writer" else it }
    }

    private fun canEdit(email: String, f: DriveFile) = role(email, f).let { it == "owner" || it == "writer" }

    private fun isShared(f: DriveFile): Boolean = f.permissions.isNotEmpty() || f.parents.any { p -> files[p]?.let { isShared(it) } == true }

    /** Whether [f] lies in [folderId], directly or in a subfolder. */
    @Synchronized fun isInside(f: DriveFile, folderId: String): Boolean =
        f.parents.any { it == folderId || files[it]?.let { p -> isInside(p, folderId) } == true }

    @Synchronized fun children(folderId: String): List<DriveFile> = files.values.filter { folderId in it.parents }

    @Synchronized fun create(
        actor: String, name: String, mimeType: String, parents: List<String>,
        appProperties: Map<String, String> = emptyMap(), content: ByteArray = ByteArray(0), description: String? = null,
    ): DriveFile {
        // Files created in "root" get an empty parents list here. Real Drive lists the root
        // folder's id among a file's parents.
        val realParents = parents.filter { it != "root" }
        realParents.forEach { pid ->
            val p = visible(actor, pid)
            if (!p.isFolder) throw HttpError(400, "The parent $pid is not a folder.")
            if (!canEdit(actor, p)) throw noPermission(pid)
        }
        val id = "1" + UUID.randomUUID().toString().replace("-", "").take(27)
        return DriveFile(id, name, mimeType, realParents, actor).also {
            it.description = description
            it.appProperties.putAll(appProperties)
            it.content = content
            files[id] = it
        }
    }

    @Synchronized fun overwrite(actor: String, id: String, content: ByteArray): DriveFile {
        val f = visible(actor, id)
        if (!canEdit(actor, f)) throw noPermission(id)
        f.content = content
        f.modifiedTime = nowStamp()
        f.lastModifyingEmail = actor
        return f
    }

    private fun visible(actor: String, id: String): DriveFile =
        files[id]?.takeIf { role(actor, it) != null } ?: throw HttpError(404, "File not found: $id.")

    private fun noPermission(id: String) = HttpError(403, "The user does not have sufficient permissions for file $id.")

    // ---- HTTP ----

    private fun serve(ex: HttpExchange) {
        try {
            val actor = ex.bearerEmail() ?: throw HttpError(401, "Request had invalid authentication credentials.")
            when (val out = synchronized(this) { route(ex, actor, ex.requestURI.path.trimEnd('/').split('/').drop(1)) }) {
                is Raw -> ex.answer(out.code, out.bytes, out.type)
                else -> ex.answerJson(200, out)
            }
        } catch (e: Exception) {
            val code = (e as? HttpError)?.code ?: 500
            ex.answerJson(code, mapOf("error" to mapOf("code" to code, "message" to (e.message ?: e.toString()))))
        }
    }

    private fun route(ex: HttpExchange, actor: String, seg: List<String>): Any {
        val method = ex.requestMethod
        val params = ex.params()
        val path = seg.joinToString("/")
        return when {
            path == "oauth2/v2/userinfo" && method == "GET" -> mapOf(
                "id" to actor.hashCode().toUInt().toString(), "email" to actor, "verified_email" to true,
                "name" to StandInAccounts.nameOf(actor),
            )
            path == "drive/v3/files" && method == "GET" -> list(actor, params)
            path == "drive/v3/files" && method == "POST" -> json(actor, createFrom(actor, ex.jsonBody(), ByteArray(0), null))
            path == "upload/drive/v3/files" && method == "POST" -> {
                if (params["uploadType"] != "multipart") throw HttpError(400, "Only uploadType=multipart is served for new files.")
                val parts = ex.multipartBody()
                if (parts.size != 2) throw HttpError(400, "A multipart upload needs a metadata part and a media part.")
                val meta = runCatching { JsonParser.parseString(parts[0].text).asJsonObject }
                    .getOrElse { throw HttpError(400, "The metadata part is not a JSON object.") }
                json(actor, createFrom(actor, meta, parts[1].body, parts[1].contentType))
            }
            seg.size == 5 && path.startsWith("upload/drive/v3/files/") && method == "PATCH" -> {
                if (params["uploadType"] != "media") throw HttpError(400, "Only uploadType=media is served for updates.")
                json(actor, overwrite(actor, seg[4], ex.requestBody.readBytes()))
            }
            seg.size == 4 && path.startsWith("drive/v3/files/") -> {
                val f = visible(actor, seg[3])
                when {
                    method == "GET" && params["alt"] == "media" ->
                        if (f.isFolder) throw HttpError(403, "Only files with binary content can be downloaded.") else Raw(f.content, f.mimeType)
                    method == "GET" -> json(actor, f)
                    method == "DELETE" -> {
                        if (f.owner != actor) throw noPermission(f.id)
                        removeTree(f)
                        Raw(ByteArray(0), "text/plain", 204)
                    }
                    else -> throw HttpError(405, "$method is not served for files.")
                }
            }
            seg.size in 5..6 && path.startsWith("drive/v3/files/") && seg[4] == "permissions" ->
                permissions(ex, actor, visible(actor, seg[3]), seg.getOrNull(5))
            else -> throw HttpError(404, "Not found: $method /$path")
        }
    }

    private fun removeTree(f: DriveFile) {
        children(f.id).forEach { removeTree(it) }
        files.remove(f.id)
    }

    private fun createFrom(actor: String, meta: JsonObject, content: ByteArray, contentType: String?) = create(
        actor,
        name = meta.str("name") ?: "Untitled",
        mimeType = meta.str("mimeType") ?: contentType?.substringBefore(';')?.trim() ?: "application/octet-stream",
        parents = meta.getAsJsonArray("parents")?.map { it.asString }.orEmpty(),
        appProperties = meta.getAsJsonObject("appProperties")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty(),
        content = content,
        description = meta.str("description"),
    )

    private fun permissions(ex: HttpExchange, actor: String, f: DriveFile, permissionId: String?): Any {
        fun idOf(email: String) = "perm" + email.hashCode().toUInt()
        fun json(email: String, role: String) = mapOf(
            "id" to idOf(email), "type" to "user", "role" to role, "emailAddress" to email, "displayName" to StandInAccounts.nameOf(email),
        )
        val method = ex.requestMethod
        if (method == "GET" && permissionId == null) {
            return mapOf("permissions" to listOf(json(f.owner, "owner")) + f.permissions.values.map { json(it.first, it.second) })
        }
        if (!canEdit(actor, f)) throw noPermission(f.id)
        // Only creating and deleting permissions is served. Getting or updating a single
        // permission gives 405, whereas the Drive API offers both.
        return when {
            method == "POST" && permissionId == null -> {
                val body = ex.jsonBody()
                val email = body.str("emailAddress")?.trim().orEmpty()
                val role = body.str("role").orEmpty()
                if (body.str("type") != "user") throw HttpError(400, "Only permissions of type user are served.")
                if (role !in listOf("reader", "commenter", "writer")) throw HttpError(400, "Invalid permission role: $role.")
                if ('@' !in email) throw HttpError(400, "Invalid email address: $email.")
                if (email == f.owner) throw HttpError(400, "$email already owns this file.")
                f.permissions[idOf(email)] = email to role
                json(email, role)
            }
            method == "DELETE" && permissionId != null -> {
                if (permissionId == idOf(f.owner)) throw HttpError(403, "The owner's permission cannot be removed.")
                f.permissions.remove(permissionId) ?: throw HttpError(404, "Permission not found: $permissionId.")
                Raw(ByteArray(0), "text/plain", 204)
            }
            else -> throw HttpError(405, "$method is not served for permissions.")
        }
    }

    private fun list(actor: String, params: Map<String, String>): Any {
        val tests = splitAnd(params["q"].orEmpty()).map { clause(actor, it) }
        var found = files.values.filter { f -> role(actor, f) != null && tests.all { it(f) } }
        val orderBy = params["orderBy"].orEmpty()
        if (orderBy.startsWith("modifiedTime")) found = found.sortedBy { it.modifiedTime }
        if (orderBy.startsWith("name")) found = found.sortedBy { it.name }
        if (orderBy.endsWith(" desc")) found = found.reversed()
        // Results beyond pageSize are dropped, and no nextPageToken is returned. The Drive API
        // returns one so that later pages can be fetched.
        return mapOf("files" to found.take(params["pageSize"]?.toIntOrNull() ?: 100).map { json(actor, it) })
    }

    /** Splits a Drive query on its top-level "and"s, leaving quoted text and { } groups whole. */
    private fun splitAnd(q: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0; var quoted = false; var start = 0; var i = 0
        while (i < q.length) {
            val c = q[i]
            when {
                c == '\\' && quoted -> i++
                c == '\'' -> quoted = !quoted
                !quoted && c == '{' -> depth++
                !quoted && c == '}' -> depth--
                !quoted && depth == 0 && q.regionMatches(i, " and ", 0, 5, ignoreCase = true) -> {
                    out += q.substring(start, i); start = i + 5; i += 4
                }
            }
            i++
        }
        out += q.substring(start)
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** One query term: mimeType or name =/!=, trashed=, 'id' in parents, appProperties has { key and value }. */
    private fun clause(actor: String, c: String): (DriveFile) -> Boolean {
        fun unq(s: String) = s.replace("\\'", "'").replace("\\\\", "\\")
        Regex("^(mimeType|name)\\s*(!=|=)\\s*'(.*)'$").find(c)?.destructured?.let { (field, op, value) ->
            return { f -> ((if (field == "name") f.name else f.mimeType) == unq(value)) == (op == "=") }
        }
        // The store has no trash: "trashed = false" matches every file and "trashed = true"
        // matches none. Deleting removes a file outright.
        Regex("^trashed\\s*=\\s*(true|false)$").find(c)?.let { m -> return { _ -> m.groupValues[1] == "false" } }
        Regex("^'(.*)'\\s+in\\s+parents$").find(c)?.let { m ->
            val parent = unq(m.groupValues[1])
            return { f -> if (parent == "root") f.parents.isEmpty() && f.owner == actor else parent in f.parents }
        }
        Regex("^appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'(.*?)'\\s+and\\s+value\\s*=\\s*'(.*?)'\\s*}$").find(c)?.destructured?.let { (k, v) ->
            return { f -> f.appProperties[unq(k)] == unq(v) }
        }
        throw HttpError(400, "Invalid Value: the query term \"$c\" is not served.")
    }

    /**
     * The same set of fields is returned whatever the request's fields parameter says. Drive v3
     * returns only the fields asked for, and just a few by default.
     */
    private fun json(actor: String, f: DriveFile): Map<String, Any?> = buildMap {
        put("id", f.id); put("name", f.name); put("mimeType", f.mimeType); put("parents", f.parents)
        f.description?.let { put("description", it) }
        if (f.appProperties.isNotEmpty()) put("appProperties", f.appProperties)
        put("createdTime", f.createdTime); put("modifiedTime", f.modifiedTime); put("trashed", false)
        put("shared", isShared(f)); put("ownedByMe", f.owner == actor); put("capabilities", mapOf("canEdit" to canEdit(actor, f)))
        put("lastModifyingUser", mapOf("displayName" to StandInAccounts.nameOf(f.lastModifyingEmail), "emailAddress" to f.lastModifyingEmail))
    }

    companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}
