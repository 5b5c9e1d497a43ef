/*
 * Stand-in for the team bridge server (one endpoint, the job chosen by ?action=...), served on
 * 127.0.0.1. Accounts come from the bearer token (StandInAccounts). Plans follow the app's texts:
 * "free" joins teams for free and cannot host one, "starter_10" hosts with 10 seats,
 * "business_unlimited" hosts without a seat limit. Billing answers unpaid, so verify_subscription
 * never grants a plan, and nothing here writes one: only test code puts one in [plans]. Teams are kept per Drive folder
 * with 6-character invite codes, members and roles; team files live in the Drive stand-in's store
 * and are read and written there as the project manager, once the manager has linked Drive sync.
 */
package com.norvaza.app.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

class TeamBridgeStandIn(private val drive: DriveStandIn) {

    private class Account { var accessToken: String? = null; var offlineGrant = false }
    private class Member(val id: Int, val email: String, var role: String, val joinedAt: String = dateNow())
    private class Team(val id: Int, val folderId: String, var name: String, val manager: String, val code: String, var defaultRole: String) {
        val createdAt = dateNow()
        val members = LinkedHashMap<String, Member>()
    }

    private val accounts = HashMap<String, Account>()
    private val teams = LinkedHashMap<Int, Team>()
    private var nextId = 1
    private val random = SecureRandom()
    private var server: HttpServer? = null

    fun start(): Int = (server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        it.createContext(PATH) { ex -> serve(ex) }
        it.start()
        server = it
    }).address.port

    /** Each account's plan by e-mail ("starter_10", "business_unlimited"); absent is "free". */
    val plans = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Synchronized fun reset() { accounts.clear(); teams.clear(); plans.clear(); nextId = 1 }

    private fun account(email: String) = accounts.getOrPut(email) { Account() }
    private fun plan(email: String) = plans[email] ?: "free"
    private fun seatLimit(email: String) = SEATS.getValue(plan(email))
    private fun usedSeats(host: String) = teams.values.filter { it.manager == host }
        .flatMap { t -> t.members.values.filter { it.role != "owner" }.map { it.email } }.distinct().size

    private fun checkSeat(host: String, email: String, message: String) {
        if (plan(host) == "business_unlimited" || teams.values.any { it.manager == host && email in it.members }) return
        if (usedSeats(host) >= seatLimit(host)) throw HttpError(403, message)
    }

    private fun hasDriveAccess(email: String) = account(email).let { a ->
        a.offlineGrant || a.accessToken?.let { StandInAccounts.emailForToken(it) } == email
    }

    private fun serve(ex: HttpExchange) {
        try {
            val me = ex.bearerEmail() ?: throw HttpError(401, "Sign in with Google first.")
            val json = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json")
            val body = if (json) ex.jsonBody() else JsonObject()
            when (val out = synchronized(drive) { synchronized(this) { act(ex, me, ex.params()["action"].orEmpty(), body) } }) {
                is Raw -> ex.answer(out.code, out.bytes, out.type)
                is Map<*, *> -> ex.answerJson(200, mapOf<Any?, Any?>("success" to true) + out)
            }
        } catch (e: Exception) {
            ex.answerJson((e as? HttpError)?.code ?: 500, mapOf("success" to false, "error" to (e.message ?: e.toString())))
        }
    }

    private fun act(ex: HttpExchange, me: String, action: String, b: JsonObject): Any {
        val params = ex.params()
        val folderId = b.str("drive_folder_id") ?: params["drive_folder_id"].orEmpty()
        val email = b.str("email").orEmpty().trim()
        return when (action) {
            "account_status" -> mapOf(
                "email" to me, "name" to StandInAccounts.nameOf(me), "plan_tier" to plan(me),
                "seat_limit" to seatLimit(me), "used_seats" to usedSeats(me),
                "sub_status" to if (plan(me) == "free") "inactive" else "active",
                "has_drive_bridge_token" to hasDriveAccess(me), "has_offline_refresh_token" to account(me).offlineGrant,
                "web_client_id" to WEB_CLIENT_ID,
            )
            "verify_subscription" -> {
                val product = b.str("product_id").orEmpty()
                if (product !in PRODUCTS) throw HttpError(400, "Unknown product: $product")
                if (b.str("purchase_token").isNullOrBlank()) throw HttpError(400, "Missing purchase token.")
                throw HttpError(402, "Google Play reports no paid subscription for this purchase; no plan was granted.")
            }
            "link_drive_bridge" -> link(me, b.str("server_auth_code").orEmpty(), b.str("fallback_access_token").orEmpty())
            "unlink_drive_bridge" -> {
                account(me).run { offlineGrant = false; accessToken = null }
                mapOf("has_offline_refresh_token" to false)
            }
            "project_team" -> teamOfFolder(folderId)?.takeIf { me in it.members }?.let { mapOf("is_shared" to true) + teamJson(it, me) }
                ?: mapOf("is_shared" to false, "used_seats" to usedSeats(me), "seat_limit" to seatLimit(me), "plan_tier" to plan(me))
            "share_project" -> {
                val t = hostedTeam(me, folderId, b.str("project_name"), checkRole(b.str("default_join_role") ?: "editor"))
                teamJson(t, me)
            }
            "invite_member" -> {
                val role = checkRole(b.str("role").orEmpty())
                if ('@' !in email) throw HttpError(400, "Enter a valid Google email address.")
                if (email == me) throw HttpError(400, "You already own this project.")
                val t = hostedTeam(me, folderId, b.str("project_name"), null)
                t.members[email]?.let { it.role = role } ?: run {
                    checkSeat(me, email, "Seat limit reached: your plan has ${seatLimit(me)} seats, all in use.")
                    t.members[email] = Member(nextId++, email, role)
                }
                teamJson(t, me)
            }
            "update_member_role" -> {
                val m = member(managedTeam(me, folderId), email)
                if (m.role == "owner") throw HttpError(400, "The project owner's role cannot be changed.")
                m.role = checkRole(b.str("role").orEmpty())
                mapOf("email" to m.email, "role" to m.role)
            }
            "remove_member" -> {
                val t = managedTeam(me, folderId)
                if (member(t, email).role == "owner") throw HttpError(400, "The project owner cannot be removed.")
                t.members.remove(email)
                mapOf("used_seats" to usedSeats(me), "seat_limit" to seatLimit(me))
            }
            "join_by_code" -> {
                val code = b.str("invite_code").orEmpty().trim().uppercase()
                if (code.length != 6) throw HttpError(400, "Invite codes have 6 characters.")
                val t = teams.values.firstOrNull { it.code == code } ?: throw HttpError(404, "Invalid invite code.")
                if (t.manager == me) throw HttpError(400, "You manage this project already.")
                if (plan(t.manager) == "free") throw HttpError(403, "This team's host no longer has a team plan.")
                val m = t.members[me] ?: run {
                    checkSeat(t.manager, me, "This team has no free seats left. Ask the project manager for more seats.")
                    Member(nextId++, me, t.defaultRole).also { t.members[me] = it }
                }
                mapOf("project_id" to t.id, "project_name" to t.name, "manager_name" to StandInAccounts.nameOf(t.manager), "role" to m.role)
            }
            "shared_workspace" -> {
                val joined = teams.values.filter { it.manager != me && me in it.members }
                mapOf(
                    "projects" to joined.map {
                        mapOf(
                            "bridge_project_id" to it.id, "drive_folder_id" to it.folderId, "name" to it.name,
                            "manager_name" to StandInAccounts.nameOf(it.manager), "created_at" to it.createdAt,
                            "my_role" to it.members.getValue(me).role,
                        )
                    },
                    // Without the manager's Drive link the bridge cannot read a team's folder.
                    "drawings" to joined.filter { hasDriveAccess(it.manager) }.flatMap { drawingsOf(it, me) },
                )
            }
            "download_file" -> {
                val f = fileIn(teamFor(me, params["project_id"]).first, params["file_id"].orEmpty())
                if (f.isFolder) throw HttpError(400, "A folder cannot be downloaded.")
                Raw(f.content, f.mimeType)
            }
            "fetch_annotations" -> {
                val p = payloadOf(fileIn(teamFor(me, params["project_id"]).first, params["ann_file_id"].orEmpty()))
                mapOf("annotations_data" to p?.str("annotationsData"), "scale_ratio" to p?.double("scaleRatio"), "updated_by_name" to p?.str("updatedByName"))
            }
            "save_annotations" -> saveAnnotations(me, b)
            "upload_photo", "upload_blueprint" -> upload(me, action, ex.multipartBody())
            else -> throw HttpError(400, "Unknown action: $action")
        }
    }

    private fun link(me: String, code: String, fallbackToken: String): Map<String, Any> {
        val a = account(me)
        when {
            code.isNotBlank() -> {
                val owner = StandInAccounts.redeemServerAuthCode(code, WEB_CLIENT_ID)
                    ?: throw HttpError(400, "The sign-in code is invalid, already used, or not issued for the team bridge.")
                if (owner != me) throw HttpError(403, "The sign-in code belongs to another Google account.")
                a.offlineGrant = true
            }
            StandInAccounts.emailForToken(fallbackToken) == me -> a.accessToken = fallbackToken
            else -> throw HttpError(400, "Nothing to link: no sign-in code and no valid access token of this account.")
        }
        return mapOf("has_offline_refresh_token" to a.offlineGrant)
    }

    private fun saveAnnotations(me: String, b: JsonObject): Map<String, Any> {
        val t = editableTeam(me, b.get("project_id")?.asString)
        val content = payload(me, b.str("annotations_data") ?: throw HttpError(400, "Missing annotations_data."), b.double("scale_ratio"))
        val annId = b.str("ann_file_id").orEmpty()
        val f = if (annId.isNotBlank()) drive.overwrite(t.manager, fileIn(t, annId).id, content) else {
            // A new annotations file pairs with its blueprint by key and by file-name stem.
            val name = b.str("drawing_name").orEmpty()
            val blueprint = drive.children(t.folderId).firstOrNull {
                kind(it) == "blueprint" && (it.appProperties["nexdraw_title"] == name || it.name.substringBeforeLast('.') == sanitize(name))
            }
            val props = mutableMapOf("nexdraw_kind" to "annotations")
            blueprint?.appProperties?.get("nexdraw_key")?.let { props["nexdraw_key"] = it }
            val stem = blueprint?.name?.substringBeforeLast('.') ?: sanitize(name)
            drive.create(t.manager, "$stem.nexdraw.json", "application/json", listOf(t.folderId), props, content)
        }
        return mapOf("drive_annotations_file_id" to f.id)
    }

    private fun upload(me: String, action: String, parts: List<Part>): Map<String, Any?> {
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text
        val t = editableTeam(me, field("project_id"))
        val file = parts.firstOrNull { it.name == "file" && it.fileName != null } ?: throw HttpError(400, "Missing file.")
        val ext = file.fileName.orEmpty().substringAfterLast('.', "").lowercase()
        val type = file.contentType ?: "application/octet-stream"
        if (action == "upload_photo") {
            val photos = drive.children(t.folderId).firstOrNull { it.isFolder && it.name == "photos" }
                ?: drive.create(t.manager, "photos", DriveStandIn.FOLDER_MIME, listOf(t.folderId))
            val name = "photo_${System.currentTimeMillis()}.${ext.ifBlank { "jpg" }}"
            return mapOf("photo_ref" to "gdrive://" + drive.create(t.manager, name, type, listOf(photos.id), mapOf("nexdraw_kind" to "photo"), file.body).id)
        }
        val title = field("title").orEmpty().ifBlank { file.fileName.orEmpty().substringBeforeLast('.') }
        val annotations = field("annotations_data")?.takeIf { it.isNotBlank() }
        val scale = field("scale_ratio")?.let { it.toDoubleOrNull() ?: throw HttpError(400, "Bad scale_ratio: $it") }
        val key = UUID.randomUUID().toString().take(12)
        val stem = sanitize(title)
        val blueprint = drive.create(
            t.manager, "$stem.${ext.ifBlank { "pdf" }}", type, listOf(t.folderId),
            mapOf("nexdraw_kind" to "blueprint", "nexdraw_key" to key, "nexdraw_title" to title.take(100)), file.body,
        )
        val ann = if (annotations == null && scale == null) null else drive.create(
            t.manager, "$stem.nexdraw.json", "application/json", listOf(t.folderId),
            mapOf("nexdraw_kind" to "annotations", "nexdraw_key" to key), payload(me, annotations, scale),
        )
        return mapOf("drive_file_id" to blueprint.id, "drive_annotations_file_id" to ann?.id)
    }

    private fun drawingsOf(t: Team, me: String): List<Map<String, Any?>> {
        val files = drive.children(t.folderId).filter { !it.isFolder }
        val annotations = files.filter { kind(it) == "annotations" }
        return files.filter { kind(it) == "blueprint" }.map { bp ->
            val key = bp.appProperties["nexdraw_key"]
            val stem = bp.name.substringBeforeLast('.')
            val ann = annotations.firstOrNull { key != null && it.appProperties["nexdraw_key"] == key }
                ?: annotations.firstOrNull { it.name.removeSuffix(".nexdraw.json") == stem }
            val p = ann?.let { payloadOf(it) }
            val latest = ann ?: bp
            mapOf(
                "bridge_project_id" to t.id, "drive_folder_id" to t.folderId, "drive_file_id" to bp.id,
                "project_name" to t.name, "name" to (bp.appProperties["nexdraw_title"] ?: stem), "original_path" to bp.name,
                "updated_by_name" to (p?.str("updatedByName") ?: StandInAccounts.nameOf(latest.lastModifyingEmail)),
                "updated_at" to latest.modifiedTime.take(16).replace('T', ' '), "my_role" to t.members.getValue(me).role,
                "annotations_data" to p?.str("annotationsData"), "drive_annotations_file_id" to ann?.id,
                "scale_ratio" to p?.double("scaleRatio"),
            )
        }
    }

    /** The caller's team for [folderId], made on first share or invite; [defaultRole] updates it when given. */
    private fun hostedTeam(me: String, folderId: String, name: String?, defaultRole: String?): Team {
        if (plan(me) == "free") throw HttpError(403, "Hosting a team needs the Starter or Business Team plan. The free plan joins teams for free.")
        teamOfFolder(folderId)?.let { t ->
            if (t.manager != me) throw HttpError(409, "This Drive folder is already shared by another account.")
            name?.takeIf { it.isNotBlank() }?.let { t.name = it }
            defaultRole?.let { t.defaultRole = it }
            return t
        }
        drive.file(folderId)?.takeIf { it.isFolder && it.owner == me } ?: throw HttpError(404, "No Drive folder $folderId in your Drive.")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do { code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") } while (teams.values.any { it.code == code })
        val t = Team(nextId++, folderId, name?.ifBlank { null } ?: "Team Project", me, code, defaultRole ?: "editor")
        t.members[me] = Member(nextId++, me, "owner")
        teams[t.id] = t
        return t
    }

    private fun teamJson(t: Team, me: String) = mapOf(
        "project_id" to t.id, "invite_code" to if (t.manager == me) t.code else "", "default_join_role" to t.defaultRole,
        "members" to t.members.values.map {
            mapOf("id" to it.id, "email" to it.email, "name" to StandInAccounts.nameOf(it.email), "role" to it.role, "joined_at" to it.joinedAt)
        },
        "used_seats" to usedSeats(t.manager), "seat_limit" to seatLimit(t.manager), "plan_tier" to plan(t.manager),
    )

    private fun teamOfFolder(folderId: String) = teams.values.firstOrNull { it.folderId == folderId }

    private fun managedTeam(me: String, folderId: String) =
        teamOfFolder(folderId)?.takeIf { it.manager == me } ?: throw HttpError(404, "This project is not a team you manage.")

    private fun member(t: Team, email: String) = t.members[email] ?: throw HttpError(404, "$email is not a member of this team.")

    /** The team of [projectId] with the caller's role, once the manager's Drive is reachable. */
    private fun teamFor(me: String, projectId: String?): Pair<Team, String> {
        val t = projectId?.toIntOrNull()?.let { teams[it] } ?: throw HttpError(404, "Team project not found.")
        val role = t.members[me]?.role ?: throw HttpError(403, "You are not a member of this team project.")
        if (!hasDriveAccess(t.manager)) throw HttpError(409, "The project manager has not linked 24/7 Team Drive Sync yet.")
        return t to role
    }

    private fun editableTeam(me: String, projectId: String?): Team = teamFor(me, projectId).let { (t, role) ->
        if (role == "viewer") throw HttpError(403, "Viewers cannot change this team project.") else t
    }

    private fun fileIn(t: Team, id: String) =
        drive.file(id)?.takeIf { drive.isInside(it, t.folderId) } ?: throw HttpError(404, "File not found in this team project.")

    private fun kind(f: DriveStandIn.DriveFile) = f.appProperties["nexdraw_kind"] ?: when {
        f.name.endsWith(".nexdraw.json", ignoreCase = true) -> "annotations"
        f.name.substringAfterLast('.').lowercase() in listOf("pdf", "png", "jpg", "jpeg") -> "blueprint"
        else -> null
    }

    private fun payloadOf(f: DriveStandIn.DriveFile): JsonObject? =
        runCatching { JsonParser.parseString(f.content.toString(Charsets.UTF_8)).asJsonObject }.getOrNull()

    private fun payload(me: String, annotations: String?, scale: Double?) = standInGson.toJson(
        mapOf("annotationsData" to annotations, "scaleRatio" to scale, "updatedByName" to StandInAccounts.nameOf(me), "updatedAt" to nowStamp())
    ).toByteArray(Charsets.UTF_8)

    private fun JsonObject.double(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asDouble

    private fun checkRole(role: String) = role.takeIf { it == "editor" || it == "viewer" } ?: throw HttpError(400, "Role must be editor or viewer.")

    companion object {
        const val PATH = "/team-bridge"
        /** The bridge's web client id; offline sign-in codes for it are what link_drive_bridge takes. */
        const val WEB_CLIENT_ID = "norvaza-team-bridge.apps.standin"
        private val SEATS = mapOf("free" to 0, "starter_10" to 10, "business_unlimited" to 0)
        private val PRODUCTS = setOf("nexdraw_team_starter_monthly", "nexdraw_team_business_monthly")

        private fun sanitize(name: String) = name.replace(Regex("[^A-Za-z0-9 _\\-]"), "_").trim().ifBlank { "Drawing" }
        private fun dateNow() = nowStamp().take(16).replace('T', ' ')
    }
}
