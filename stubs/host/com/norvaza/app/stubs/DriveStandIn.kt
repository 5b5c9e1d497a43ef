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

    class DriveFile(val id: String, var name: String, val mimeType: String, val parents: List<String>, val owner: String) {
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

    val port: Int get() = server?.address?.port ?: error("Drive stand-in not started")

    fun start(): Int {
        server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> serve(ex) }
            it.start()
            server = it
        }
        return port
    }

    fun stop() { server?.stop(0); server = null }

    @Synchronized fun reset() = files.clear()

    // ---- the store, also used in-process by the team bridge stand-in ----

    @Synchronized fun file(id: String): DriveFile? = files[id]

    @Synchronized fun role(email: String, f: DriveFile): String? {
        if (f.owner == email) return "owner"
        f.permissions.values.firstOrNull { it.first == email }?.let { return it.second }
        // Files in a folder carry the folder's sharing; the folder's owner may edit them.
        return f.parents.firstNotNullOfOrNull { p -> files[p]?.let { role(email, it) } }
            ?.let { if (it == "owner") "writer" else it }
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
        val realParents = parents.filter { it != "root" }
        realParents.forEach { pid ->
            val p = visible(actor, pid)
            if (!p.isFolder) throw HttpError(400, "The parent $pid is not a folder.")
            if (!canEdit(actor, p)) throw HttpError(403, "The user does not have sufficient permissions for file $pid.")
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
        if (!canEdit(actor, f)) throw HttpError(403, "The user does not have sufficient permissions for file $id.")
        f.content = content
        f.modifiedTime = nowStamp()
        f.lastModifyingEmail = actor
        return f
    }

    private fun visible(actor: String, id: String): DriveFile =
        files[id]?.takeIf { role(actor, it) != null } ?: throw HttpError(404, "File not found: $id.")

    // ---- HTTP ----

    private fun serve(ex: HttpExchange) {
        try {
            val actor = ex.bearerEmail() ?: throw HttpError(401, "Request had invalid authentication credentials.")
            val result = synchronized(this) { route(ex, actor, ex.requestURI.path.trimEnd('/').split('/').drop(1)) }
            when (result) {
                is Raw -> ex.answer(result.code, result.bytes, result.type)
                else -> ex.answerJson(200, result)
            }
        } catch (e: HttpError) {
            ex.answerJson(e.code, mapOf("error" to mapOf("code" to e.code, "message" to e.message)))
        } catch (e: Exception) {
            ex.answerJson(500, mapOf("error" to mapOf("code" to 500, "message" to (e.message ?: e.toString()))))
        }
    }

    private fun route(ex: HttpExchange, actor: String, seg: List<String>): Any {
        val method = ex.requestMethod
        val params = ex.params()
        return when {
            seg == listOf("oauth2", "v2", "userinfo") && method == "GET" -> mapOf(
                "id" to actor.hashCode().toUInt().toString(), "email" to actor,
                "verified_email" to true, "name" to StandInAccounts.nameOf(actor),
            )
            seg == listOf("drive", "v3", "files") && method == "GET" -> list(actor, params)
            seg == listOf("drive", "v3", "files") && method == "POST" -> {
                val meta = ex.jsonBody()
                json(actor, createFromMeta(actor, meta, ByteArray(0), null))
            }
            seg == listOf("upload", "drive", "v3", "files") && method == "POST" -> {
                if (params["uploadType"] != "multipart") throw HttpError(400, "Only uploadType=multipart is served for new files.")
                val parts = ex.multipartBody()
                if (parts.size != 2) throw HttpError(400, "A multipart upload needs a metadata part and a media part.")
                val meta = runCatching { JsonParser.parseString(parts[0].text).asJsonObject }
                    .getOrElse { throw HttpError(400, "The metadata part is not a JSON object.") }
                json(actor, createFromMeta(actor, meta, parts[1].body, parts[1].contentType))
            }
            seg.size == 5 && seg.take(4) == listOf("upload", "drive", "v3", "files") && method == "PATCH" -> {
                if (params["uploadType"] != "media") throw HttpError(400, "Only uploadType=media is served for updates.")
                json(actor, overwrite(actor, seg[4], ex.requestBody.readBytes()))
            }
            seg.size == 4 && seg.take(3) == listOf("drive", "v3", "files") -> fileRoute(actor, method, params, seg[3])
            seg.size in 5..6 && seg.take(3) == listOf("drive", "v3", "files") && seg[4] == "permissions" ->
                permissionRoute(ex, actor, visible(actor, seg[3]), seg.getOrNull(5))
            else -> throw HttpError(404, "Not found: $method ${ex.requestURI.path}")
        }
    }

    private fun fileRoute(actor: String, method: String, params: Map<String, String>, id: String): Any {
        val f = visible(actor, id)
        return when (method) {
            "GET" -> if (params["alt"] == "media") {
                if (f.isFolder) throw HttpError(403, "Only files with binary content can be downloaded.")
                Raw(f.content, f.mimeType)
            } else json(actor, f)
            "DELETE" -> {
                if (role(actor, f) != "owner") throw HttpError(403, "The user does not have sufficient permissions for file $id.")
                removeTree(f)
                Raw(ByteArray(0), "text/plain", 204)
            }
            else -> throw HttpError(405, "Method $method is not served for files.")
        }
    }

    private fun removeTree(f: DriveFile) {
        children(f.id).forEach { removeTree(it) }
        files.remove(f.id)
    }

    private fun createFromMeta(actor: String, meta: JsonObject, content: ByteArray, contentType: String?): DriveFile =
        create(
            actor,
            name = meta.str("name") ?: "Untitled",
            mimeType = meta.str("mimeType") ?: contentType?.substringBefore(';')?.trim() ?: "application/octet-stream",
            parents = meta.getAsJsonArray("parents")?.map { it.asString }.orEmpty(),
            appProperties = meta.getAsJsonObject("appProperties")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty(),
            content = content,
            description = meta.str("description"),
        )

    private fun permissionRoute(ex: HttpExchange, actor: String, f: DriveFile, permissionId: String?): Any {
        val ownerPermission = "perm" + f.owner.hashCode().toUInt()
        fun permJson(id: String, email: String, role: String) = mapOf(
            "kind" to "drive#permission", "id" to id, "type" to "user", "role" to role,
            "emailAddress" to email, "displayName" to StandInAccounts.nameOf(email),
        )
        if (ex.requestMethod == "GET" && permissionId == null) {
            return mapOf("permissions" to listOf(permJson(ownerPermission, f.owner, "owner")) +
                f.permissions.map { (id, p) -> permJson(id, p.first, p.second) })
        }
        if (!canEdit(actor, f)) throw HttpError(403, "The user does not have sufficient permissions for file ${f.id}.")
        return when {
            ex.requestMethod == "POST" && permissionId == null -> {
                val body = ex.jsonBody()
                val email = body.str("emailAddress")?.trim().orEmpty()
                val role = body.str("role").orEmpty()
                if (body.str("type") != "user") throw HttpError(400, "Only permissions of type user are served.")
                if (role !in listOf("reader", "commenter", "writer")) throw HttpError(400, "Invalid permission role: $role.")
                if ('@' !in email) throw HttpError(400, "Invalid email address: $email.")
                if (email == f.owner) throw HttpError(400, "$email already owns this file.")
                val id = "perm" + email.hashCode().toUInt()
                f.permissions[id] = email to role
                permJson(id, email, role)
            }
            ex.requestMethod == "DELETE" && permissionId != null -> {
                if (permissionId == ownerPermission) throw HttpError(403, "The owner's permission cannot be removed.")
                f.permissions.remove(permissionId) ?: throw HttpError(404, "Permission not found: $permissionId.")
                Raw(ByteArray(0), "text/plain", 204)
            }
            else -> throw HttpError(405, "Method ${ex.requestMethod} is not served for permissions.")
        }
    }

    private fun list(actor: String, params: Map<String, String>): Any {
        val tests = splitAnd(params["q"].orEmpty()).map { clause(actor, it) }
        var found = files.values.filter { f -> role(actor, f) != null && tests.all { it(f) } }
        val orderBy = params["orderBy"].orEmpty()
        if (orderBy.startsWith("modifiedTime")) found = found.sortedBy { it.modifiedTime }
        else if (orderBy.startsWith("name")) found = found.sortedBy { it.name }
        if (orderBy.endsWith(" desc")) found = found.reversed()
        val pageSize = params["pageSize"]?.toIntOrNull() ?: 100
        return mapOf("kind" to "drive#fileList", "files" to found.take(pageSize).map { json(actor, it) })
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

    private fun clause(actor: String, c: String): (DriveFile) -> Boolean {
        fun unq(s: String) = s.replace("\\'", "'").replace("\\\\", "\\")
        Regex("^(mimeType|name)\\s*(!=|=)\\s*'(.*)'$").find(c)?.let { m ->
            val (field, op, raw) = m.destructured
            val value = unq(raw)
            return { f -> ((if (field == "name") f.name else f.mimeType) == value) == (op == "=") }
        }
        Regex("^trashed\\s*=\\s*(true|false)$").find(c)?.let { m ->
            val wanted = m.groupValues[1] == "true"
            return { _ -> !wanted }
        }
        Regex("^'(.*)'\\s+in\\s+parents$").find(c)?.let { m ->
            val parent = unq(m.groupValues[1])
            return { f -> if (parent == "root") f.parents.isEmpty() && f.owner == actor else parent in f.parents }
        }
        Regex("^appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'(.*?)'\\s+and\\s+value\\s*=\\s*'(.*?)'\\s*}$").find(c)?.let { m ->
            val key = unq(m.groupValues[1]); val value = unq(m.groupValues[2])
            return { f -> f.appProperties[key] == value }
        }
        throw HttpError(400, "Invalid Value: the query term \"$c\" is not served.")
    }

    private fun json(actor: String, f: DriveFile): Map<String, Any?> = buildMap {
        put("kind", "drive#file"); put("id", f.id); put("name", f.name); put("mimeType", f.mimeType)
        put("parents", f.parents)
        f.description?.let { put("description", it) }
        if (f.appProperties.isNotEmpty()) put("appProperties", f.appProperties)
        put("createdTime", f.createdTime); put("modifiedTime", f.modifiedTime); put("trashed", false)
        put("shared", isShared(f)); put("ownedByMe", f.owner == actor)
        put("capabilities", mapOf("canEdit" to canEdit(actor, f)))
        put("owners", listOf(mapOf("displayName" to StandInAccounts.nameOf(f.owner), "emailAddress" to f.owner)))
        put("lastModifyingUser", mapOf("displayName" to StandInAccounts.nameOf(f.lastModifyingEmail), "emailAddress" to f.lastModifyingEmail))
        if (!f.isFolder) put("size", f.content.size.toString())
    }

    companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}
