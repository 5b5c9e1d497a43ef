/*
 * Talks to a single team bridge HTTP endpoint for the signed-in user, sending the access token
 * from driveClient as a bearer token on every call. All requests share one OkHttp client and go
 * through executeWithRetry. JSON calls go through getJson or postJson, which turn a failed status
 * or a success:false body into an IllegalStateException. Public methods wrap that work in
 * runCatching, so callers get a Result instead of an exception, and map loose JSON fields to model
 * objects with defaults for missing keys. File transfers build their own requests on the IO
 * dispatcher but use the same token, retry and error-message conventions.
 */
package com.norvaza.app.data

import com.norvaza.app.model.BridgeMember
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TeamAccountStatus
import com.norvaza.app.model.TeamProjectInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Keeps no token of its own: every request asks driveClient for one at call time rather than
 * caching it in this class.
 */
class TeamBridgeClient(private val driveClient: GoogleDriveSyncClient) {

    companion object {
        /**
         * Every action is chosen by a query parameter on this one endpoint, for example
         * action=account_status. The system property norvaza.bridgeUrl overrides the address; it
         * is read each time a request is built.
         */
        val BRIDGE_BASE_URL: String
            get() = System.getProperty("norvaza.bridgeUrl", "https://api.example/team-bridge.php")
    }

    private val gson = Gson()
    /**
     * Reorders the system lookup so IPv4 addresses come first, keeping the resolver's order within
     * each family. The result is handed to OkHttp in this order.
     */
    private val ipv4FirstDns = Ipv4FirstDns()
    /**
     * callTimeout caps a whole call at 90 seconds, including redirects and OkHttp's own connection
     * retries. executeWithRetry creates a new Call per attempt, so each attempt gets its own 90
     * seconds. pingInterval only applies to HTTP/2 and WebSocket connections.
     */
    private val http = OkHttpClient.Builder()
        .dns(ipv4FirstDns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Uses form-style encoding, so a space becomes '+' rather than %20. Every caller-supplied
     * value placed into a query string goes through this.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Runs the request at most twice. On an IOException the pool is emptied before the second try,
     * so that try opens a fresh connection instead of reusing a possibly stale one. The second
     * IOException is rethrown unchanged. A non-2xx response is not an exception and is returned on
     * the first attempt, so HTTP errors are never retried.
     */
    private fun executeWithRetry(req: Request): Response {
        var lastEx: IOException? = null
        repeat(2) { attempt ->
            try {
                // repeat is inline, so this return leaves executeWithRetry directly with the live
                // Response, which the caller must close.
                return http.newCall(req).execute()
            } catch (e: IOException) {
                lastEx = e
                http.connectionPool.evictAll()
                if (attempt == 1) throw e
            }
        }
        throw lastEx ?: IOException("Team bridge request failed")
    }

    /**
     * Appends the caller's query after '?', which means callers must enc() each value themselves.
     * A blank body is read as {}. A body that is not a JSON object parses to null, so a 2xx with
     * unreadable content still returns an empty JsonObject instead of failing.
     */
    private suspend fun getJson(query: String): JsonObject = withContext(Dispatchers.IO) {
        val token = driveClient.getValidAccessToken()
        val req = Request.Builder()
            .url("$BRIDGE_BASE_URL?$query")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        executeWithRetry(req).use { resp ->
            val body = resp.body?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject }.getOrNull()
            // Failure means either a non-2xx status or an explicit success:false. A 2xx body with
            // no success key counts as success. The server's error string wins: a 403 with
            // {"error":"x"} throws "x", while a 500 with an HTML page throws "Team bridge error
            // (500)".
            if (!resp.isSuccessful || json?.get("success")?.asBoolean == false) {
                throw IllegalStateException(json?.get("error")?.asString ?: "Team bridge error (${resp.code})")
            }
            json ?: JsonObject()
        }
    }

    /**
     * Follows the same flow as getJson, but the action goes in the query and Gson serializes the
     * payload map as the JSON body. With Gson's default settings, null map values are omitted
     * rather than written as null.
     */
    private suspend fun postJson(action: String, payload: Map<String, Any?>): JsonObject = withContext(Dispatchers.IO) {
        val token = driveClient.getValidAccessToken()
        val req = Request.Builder()
            .url("$BRIDGE_BASE_URL?action=${enc(action)}")
            .header("Authorization", "Bearer $token")
            .post(gson.toJson(payload).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        executeWithRetry(req).use { resp ->
            val body = resp.body?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject }.getOrNull()
            if (!resp.isSuccessful || json?.get("success")?.asBoolean == false) {
                throw IllegalStateException(json?.get("error")?.asString ?: "Team bridge error (${resp.code})")
            }
            json ?: JsonObject()
        }
    }

    /**
     * When account_status fields are absent, the result is a free, inactive account with zero
     * seats, no tokens and an empty client id. An empty {} response therefore yields that default
     * rather than an error.
     */
    suspend fun fetchAccountStatus(): Result<TeamAccountStatus> = runCatching {
        val obj = getJson("action=account_status")
        TeamAccountStatus(
            email = obj.get("email")?.asString.orEmpty(),
            name = obj.get("name")?.asString.orEmpty(),
            planTier = obj.get("plan_tier")?.asString ?: "free",
            seatLimit = obj.get("seat_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            usedSeats = obj.get("used_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            subStatus = obj.get("sub_status")?.asString ?: "inactive",
            hasDriveBridgeToken = obj.get("has_drive_bridge_token")?.asBoolean ?: false,
            hasOfflineRefreshToken = obj.get("has_offline_refresh_token")?.asBoolean ?: false,
            webClientId = obj.get("web_client_id")?.asString ?: "",
        )
    }

    /**
     * The response body is discarded; only whether postJson threw matters, and that surfaces
     * through the Result.
     */
    suspend fun verifyPlaySubscription(productId: String, purchaseToken: String): Result<Unit> = runCatching {
        postJson("verify_subscription", mapOf("product_id" to productId, "purchase_token" to purchaseToken))
    }

    /**
     * Nulls are sent as empty strings, so the server always receives both keys. Returns whether
     * the server reports an offline refresh token after linking, or false when that field is
     * missing.
     */
    suspend fun linkDriveBridge(serverAuthCode: String? = null, fallbackAccessToken: String? = null): Result<Boolean> = runCatching {
        val obj = postJson(
            "link_drive_bridge",
            mapOf(
                "server_auth_code" to serverAuthCode.orEmpty(),
                "fallback_access_token" to fallbackAccessToken.orEmpty()
            )
        )
        obj.get("has_offline_refresh_token")?.asBoolean ?: false
    }

    suspend fun unlinkDriveBridge(): Result<Unit> = runCatching {
        postJson("unlink_drive_bridge", emptyMap())
    }

    private fun parseMembers(obj: JsonObject): List<BridgeMember> {
        val arr = obj.getAsJsonArray("members") ?: return emptyList()
        return arr.mapNotNull { el ->
            val m = el.asJsonObject
            val email = m.get("email")?.asString ?: return@mapNotNull null
            BridgeMember(
                id = m.get("id")?.asInt ?: 0,
                email = email,
                name = m.get("name")?.asString?.ifBlank { email.substringBefore('@') } ?: email.substringBefore('@'),
                role = m.get("role")?.asString ?: "editor",
                joinedAt = m.get("joined_at")?.asString ?: "",
            )
        }
    }

    /**
     * When the response lacks these fields, the result is isShared=false, projectId 0, an empty
     * invite code and no members, rather than an error.
     */
    suspend fun getProjectTeam(driveFolderId: String): Result<TeamProjectInfo> = runCatching {
        val obj = getJson("action=project_team&drive_folder_id=${enc(driveFolderId)}")
        TeamProjectInfo(
            isShared = obj.get("is_shared")?.asBoolean ?: false,
            bridgeProjectId = obj.get("project_id")?.asInt ?: 0,
            inviteCode = obj.get("invite_code")?.asString.orEmpty(),
            defaultJoinRole = obj.get("default_join_role")?.asString ?: "editor",
            members = parseMembers(obj),
            usedSeats = obj.get("used_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            seatLimit = obj.get("seat_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            planTier = obj.get("plan_tier")?.asString ?: "free",
        )
    }

    /**
     * isShared is set to true locally instead of read from the response, because a call that did
     * not throw is taken to mean the project is shared. If the server omits default_join_role, the
     * requested role is echoed back.
     */
    suspend fun shareProject(driveFolderId: String, projectName: String, defaultJoinRole: String = "editor"): Result<TeamProjectInfo> = runCatching {
        val obj = postJson(
            "share_project",
            mapOf("drive_folder_id" to driveFolderId, "project_name" to projectName, "default_join_role" to defaultJoinRole)
        )
        TeamProjectInfo(
            isShared = true,
            bridgeProjectId = obj.get("project_id")?.asInt ?: 0,
            inviteCode = obj.get("invite_code")?.asString.orEmpty(),
            defaultJoinRole = obj.get("default_join_role")?.asString ?: defaultJoinRole,
            members = parseMembers(obj),
            usedSeats = obj.get("used_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            seatLimit = obj.get("seat_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            planTier = obj.get("plan_tier")?.asString ?: "free",
        )
    }

    /**
     * The email is trimmed before sending. Only the invite code, members and seat counts come from
     * the response; the other TeamProjectInfo fields keep the constructor's defaults.
     */
    suspend fun inviteMember(driveFolderId: String, projectName: String, email: String, role: String): Result<TeamProjectInfo> = runCatching {
        val obj = postJson(
            "invite_member",
            mapOf("drive_folder_id" to driveFolderId, "project_name" to projectName, "email" to email.trim(), "role" to role)
        )
        TeamProjectInfo(
            isShared = true,
            inviteCode = obj.get("invite_code")?.asString.orEmpty(),
            members = parseMembers(obj),
            usedSeats = obj.get("used_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            seatLimit = obj.get("seat_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
        )
    }

    suspend fun updateMemberRole(driveFolderId: String, email: String, role: String): Result<Unit> = runCatching {
        postJson(
            "update_member_role",
            mapOf("drive_folder_id" to driveFolderId, "email" to email.trim(), "role" to role)
        )
    }

    /**
     * Returns the updated (usedSeats, seatLimit) pair, each 0 when absent.
     */
    suspend fun removeMember(driveFolderId: String, email: String): Result<Pair<Int, Int>> = runCatching {
        val obj = postJson(
            "remove_member",
            mapOf("drive_folder_id" to driveFolderId, "email" to email.trim())
        )
        Pair(obj.get("used_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0, obj.get("seat_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0)
    }

    /**
     * Returns (projectName, managerName, role), with display defaults for any field the server
     * leaves out. The code is trimmed so surrounding whitespace in a pasted code doesn't reach the
     * server.
     */
    suspend fun joinByCode(inviteCode: String): Result<Triple<String, String, String>> = runCatching {
        val obj = postJson("join_by_code", mapOf("invite_code" to inviteCode.trim()))
        Triple(
            obj.get("project_name")?.asString ?: "Shared Project",
            obj.get("manager_name")?.asString ?: "Project Manager",
            obj.get("role")?.asString ?: "editor",
        )
    }

    /**
     * Builds local Project and DrawingRecord lists for everything shared with the user. Entries
     * missing a bridge project id or folder id, and drawings missing a file id, are skipped
     * silently. A drawing's projectId is computed from the same "bridge_proj_<id>" key as its
     * project's id, which is what ties the two lists together.
     */
    suspend fun fetchSharedWorkspace(): Result<Pair<List<Project>, List<DrawingRecord>>> = runCatching {
        val obj = getJson("action=shared_workspace")
        val projects = mutableListOf<Project>()
        val drawings = mutableListOf<DrawingRecord>()

        obj.getAsJsonArray("projects")?.forEach { el ->
            val p = el.asJsonObject
            val bridgePid = p.get("bridge_project_id")?.asInt ?: return@forEach
            val folderId = p.get("drive_folder_id")?.asString ?: return@forEach
            projects.add(
                Project(
                    id = GoogleDriveSyncClient.stablePositiveId("bridge_proj_$bridgePid"),
                    name = p.get("name")?.asString ?: "Shared Project",
                    description = "Shared by ${p.get("manager_name")?.asString ?: "Manager"} (Free Team Access)",
                    createdAt = p.get("created_at")?.asString ?: "",
                    isCloudShared = true,
                    cloudProjectId = folderId,
                    bridgeProjectId = bridgePid,
                    teamName = "Team • ${p.get("manager_name")?.asString ?: "Manager"}",
                    myRole = p.get("my_role")?.asString ?: "editor",
                    teamId = bridgePid,
                    managerName = p.get("manager_name")?.asString ?: "Manager",
                )
            )
        }

        obj.getAsJsonArray("drawings")?.forEach { el ->
            val d = el.asJsonObject
            val bridgePid = d.get("bridge_project_id")?.asInt ?: return@forEach
            val folderId = d.get("drive_folder_id")?.asString ?: return@forEach
            val fileId = d.get("drive_file_id")?.asString ?: return@forEach
            // annotations_data may be JSON null. takeIf turns that into a Kotlin null, because
            // asString on a JsonNull throws.
            val annData = d.get("annotations_data")?.takeIf { !it.isJsonNull }?.asString
            // The key "bridge_<pid>_<fileId>" serves both as localId and as input for the int
            // id; project 12 and file "abc" give "bridge_12_abc". Records start CLOUD_ONLY.
            drawings.add(
                DrawingRecord(
                    id = GoogleDriveSyncClient.stablePositiveId("bridge_${bridgePid}_$fileId"),
                    localId = "bridge_${bridgePid}_$fileId",
                    projectId = GoogleDriveSyncClient.stablePositiveId("bridge_proj_$bridgePid"),
                    projectName = d.get("project_name")?.asString ?: "Shared Project",
                    name = d.get("name")?.asString ?: "Drawing",
                    originalPath = d.get("original_path")?.asString ?: "drawing.pdf",
                    updatedByName = d.get("updated_by_name")?.asString ?: "Team",
                    updatedAt = d.get("updated_at")?.takeIf { !it.isJsonNull }?.asString,
                    myRole = d.get("my_role")?.asString ?: "editor",
                    syncState = StorageSyncState.CLOUD_ONLY,
                    annotationsData = annData,
                    driveFileId = fileId,
                    driveAnnotationsFileId = d.get("drive_annotations_file_id")?.takeIf { !it.isJsonNull }?.asString,
                    driveFolderId = folderId,
                    bridgeProjectId = bridgePid,
                    scaleRatio = d.get("scale_ratio")?.takeIf { !it.isJsonNull }?.asDouble,
                )
            )
        }

        Pair(projects, drawings)
    }

    /**
     * Streams the body straight to destFile instead of buffering it in memory, creating the parent
     * directory first and overwriting any existing file. The body is read as text only on failure,
     * where its error field is used. A non-JSON error body falls back to "Download failed (code)".
     */
    suspend fun downloadBridgeFile(bridgeProjectId: Int, fileId: String, destFile: File): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val token = driveClient.getValidAccessToken()
            val req = Request.Builder()
                .url("$BRIDGE_BASE_URL?action=download_file&project_id=$bridgeProjectId&file_id=${enc(fileId)}")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            executeWithRetry(req).use { resp ->
                if (!resp.isSuccessful) {
                    val err = resp.body?.string().orEmpty()
                    val message = runCatching { JsonParser.parseString(err).asJsonObject.get("error")?.asString }.getOrNull()
                    throw IllegalStateException(message ?: "Download failed (${resp.code})")
                }
                // The elvis branch fires only when there is no body at all. copyTo returns a byte
                // count, which is non-null even for an empty file.
                resp.body?.byteStream()?.use { input ->
                    destFile.parentFile?.mkdirs()
                    destFile.outputStream().use { out -> input.copyTo(out) }
                } ?: throw IllegalStateException("Empty download stream")
            }
            destFile
        }
    }

    /**
     * Each of the three fields may be absent or JSON null, and either case becomes a Kotlin null.
     */
    suspend fun fetchBridgeAnnotations(bridgeProjectId: Int, annFileId: String): Result<GoogleDriveSyncClient.DriveAnnotationPayload> = runCatching {
        val obj = getJson("action=fetch_annotations&project_id=$bridgeProjectId&ann_file_id=${enc(annFileId)}")
        GoogleDriveSyncClient.DriveAnnotationPayload(
            annotationsData = obj.get("annotations_data")?.takeIf { !it.isJsonNull }?.asString,
            scaleRatio = obj.get("scale_ratio")?.takeIf { !it.isJsonNull }?.asDouble,
            updatedByName = obj.get("updated_by_name")?.takeIf { !it.isJsonNull }?.asString,
        )
    }

    /**
     * Sends an empty ann_file_id when no annotation file exists yet. Returns the server's
     * drive_annotations_file_id, or existingAnnFileId (empty if null) when the response omits it.
     * A null scaleRatio is left out of the body.
     */
    suspend fun saveBridgeAnnotations(
        bridgeProjectId: Int,
        drawingName: String,
        existingAnnFileId: String?,
        annotationsJson: String,
        scaleRatio: Double?,
    ): Result<String> = runCatching {
        val obj = postJson(
            "save_annotations",
            mapOf(
                "project_id" to bridgeProjectId,
                "drawing_name" to drawingName,
                "ann_file_id" to (existingAnnFileId.orEmpty()),
                "annotations_data" to annotationsJson,
                "scale_ratio" to scaleRatio,
            )
        )
        obj.get("drive_annotations_file_id")?.takeIf { !it.isJsonNull }?.asString ?: existingAnnFileId.orEmpty()
    }

    /**
     * Only a .png extension, in any case, is labelled image/png; every other file is sent as
     * image/jpeg. Unlike the JSON helpers, a blank or non-JSON body parses to null here. A 2xx
     * without a photo_ref then fails with "Missing photo_ref".
     */
    suspend fun uploadBridgePhoto(bridgeProjectId: Int, photoFile: File): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val token = driveClient.getValidAccessToken()
            val mime = if (photoFile.extension.equals("png", true)) "image/png" else "image/jpeg"
            val mb = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project_id", bridgeProjectId.toString())
                .addFormDataPart("file", photoFile.name, photoFile.asRequestBody(mime.toMediaType()))
                .build()
            val req = Request.Builder()
                .url("$BRIDGE_BASE_URL?action=upload_photo")
                .header("Authorization", "Bearer $token")
                .post(mb)
                .build()
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                if (!resp.isSuccessful || json?.get("success")?.asBoolean == false) {
                    throw IllegalStateException(json?.get("error")?.asString ?: "Photo upload failed (${resp.code})")
                }
                json?.get("photo_ref")?.asString ?: throw IllegalStateException("Missing photo_ref")
            }
        }
    }

    /**
     * The lowercased extension picks the MIME type, and a file with no extension is treated as
     * pdf. Returns (drive_file_id, drive_annotations_file_id). The first is required and a missing
     * one throws; the second is null when absent or JSON null.
     */
    suspend fun uploadBridgeBlueprint(bridgeProjectId: Int, title: String, file: File, annotationsJson: String? = null, scaleRatio: Double? = null): Result<Pair<String, String?>> = withContext(Dispatchers.IO) {
        runCatching {
            val token = driveClient.getValidAccessToken()
            val ext = file.extension.ifBlank { "pdf" }.lowercase()
            val mime = when (ext) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "pdf" -> "application/pdf"
                else -> "application/octet-stream"
            }
            val mb = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project_id", bridgeProjectId.toString())
                .addFormDataPart("title", title)
                .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            // isNullOrBlank skips both null and whitespace-only annotations, so an empty
            // annotations part is never sent.
            if (!annotationsJson.isNullOrBlank()) mb.addFormDataPart("annotations_data", annotationsJson)
            // Sent as Double.toString text, for example 0.02 becomes "0.02".
            if (scaleRatio != null) mb.addFormDataPart("scale_ratio", scaleRatio.toString())
            val req = Request.Builder()
                .url("$BRIDGE_BASE_URL?action=upload_blueprint")
                .header("Authorization", "Bearer $token")
                .post(mb.build())
                .build()
            executeWithRetry(req).use { resp ->
                val body = resp.body?.string().orEmpty()
                val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                if (!resp.isSuccessful || json?.get("success")?.asBoolean == false) {
                    throw IllegalStateException(json?.get("error")?.asString ?: "Blueprint upload failed (${resp.code})")
                }
                Pair(
                    json?.get("drive_file_id")?.asString ?: throw IllegalStateException("Missing drive_file_id"),
                    json?.get("drive_annotations_file_id")?.takeIf { !it.isJsonNull }?.asString,
                )
            }
        }
    }
}
