/*
 * Shared plumbing of the Drive and team bridge stand-ins (they stand for Google's and the bridge's
 * HTTP servers): query decoding, bearer-token accounts, answers, and a reader for multipart bodies
 * (multipart/related for Drive uploads, multipart/form-data for bridge uploads).
 */
package com.norvaza.app.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class HttpError(val code: Int, message: String) : Exception(message)

/** A non-JSON answer: raw bytes with their type. */
internal class Raw(val bytes: ByteArray, val type: String, val code: Int = 200)

internal val standInGson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal fun HttpExchange.params(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore('=')
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** The account of the request's bearer token, or null when the token is missing or unknown. */
internal fun HttpExchange.bearerEmail(): String? =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
        ?.let { StandInAccounts.emailForToken(it.removePrefix("Bearer ").trim()) }

internal fun HttpExchange.jsonBody(): JsonObject {
    val text = requestBody.readBytes().toString(Charsets.UTF_8)
    return runCatching { JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject }
        .getOrElse { throw HttpError(400, "The request body is not a JSON object") }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

internal fun HttpExchange.answer(code: Int, bytes: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    if (code == 204) sendResponseHeaders(204, -1)
    else sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty() && code != 204) responseBody.use { it.write(bytes) }
    close()
}

internal fun HttpExchange.answerJson(code: Int, body: Any) =
    answer(code, standInGson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8")

private val rfc3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private var lastStamp = 0L

/** Current time as Drive writes it; strictly rising, so newer writes always sort later. */
@Synchronized internal fun nowStamp(): String {
    lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
    return rfc3339.format(Instant.ofEpochMilli(lastStamp))
}

internal class Part(val headers: Map<String, String>, val body: ByteArray) {
    private val disposition get() = headers["content-disposition"].orEmpty()
    val name get() = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
    val fileName get() = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
    val contentType get() = headers["content-type"]
    val text get() = body.toString(Charsets.UTF_8)
}

internal fun HttpExchange.multipartBody(): List<Part> {
    val type = requestHeaders.getFirst("Content-Type").orEmpty()
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
        ?: throw HttpError(400, "Expected a multipart body with a boundary")
    val body = requestBody.readBytes()
    val delimiter = "\r\n--$boundary".toByteArray()
    val parts = ArrayList<Part>()
    // Reading from a leading CRLF lets the first delimiter match the same way as the others.
    val data = "\r\n".toByteArray() + body
    var pos = indexOf(data, delimiter, 0).takeIf { it >= 0 } ?: throw HttpError(400, "Malformed multipart body")
    while (true) {
        pos += delimiter.size
        if (data.size >= pos + 2 && data[pos] == '-'.code.toByte() && data[pos + 1] == '-'.code.toByte()) break
        pos += 2
        val end = indexOf(data, delimiter, pos).takeIf { it >= 0 } ?: throw HttpError(400, "Malformed multipart body")
        val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), pos - 2).takeIf { it in (pos - 2) until end }
            ?: throw HttpError(400, "Malformed multipart part")
        val headers = String(data, pos, maxOf(0, headEnd - pos), Charsets.UTF_8).split("\r\n")
            .filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        parts += Part(headers, data.copyOfRange(headEnd + 4, end))
        pos = end
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in maxOf(0, from)..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}
