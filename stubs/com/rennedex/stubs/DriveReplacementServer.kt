/*
 * Replacement for Google Drive, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the Drive v3 calls DriveSyncService makes through the real google-api-services-drive
 * client. It lists files by name within a space, creates and updates files through resumable
 * uploads, and returns a file's bytes for alt=media. Files live in memory with their modifiedTime,
 * which is the time of their last upload. Point the app at it with the system property
 * rennedex.drive.rootUrl set to rootUrl.
 */
package com.rennedex.stubs

import com.google.api.client.util.DateTime
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

class DriveReplacementServer : AutoCloseable {
    private class DriveFile(val id: String, var name: String, val parents: List<String>, var bytes: ByteArray, var modifiedTime: Long)
    private class Upload(val fileId: String?, val metadata: JsonObject)

    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, Upload>()
    private var nextId = 1
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val rootUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { synchronized(this) { handle(it) } } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // Any token after Bearer passes, and no other credential check is made; real Drive answers
        // 401 to a token it can't verify.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return error(exchange, 401, "Request had no credentials")
        }
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val body = exchange.requestBody
            .let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        when {
            path == "/drive/v3/files" && method == "GET" -> list(exchange, query)
            path.startsWith("/drive/v3/files/") && method == "GET" && query["alt"] == "media" -> {
                val file = files[path.removePrefix("/drive/v3/files/")] ?: return error(exchange, 404, "File not found")
                respond(exchange, 200, "application/octet-stream", file.bytes)
            }
            path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id") -> finishUpload(exchange, query.getValue("upload_id"), body)
            path.startsWith("/upload/drive/v3/files") && query["uploadType"] == "resumable" && method in setOf("POST", "PATCH") -> {
                val fileId = path.removePrefix("/upload/drive/v3/files").removePrefix("/").ifEmpty { null }
                if (fileId != null && fileId !in files) return error(exchange, 404, "File not found")
                val metadata = if (body.isEmpty()) JsonObject() else gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java)
                val uploadId = (nextId++).toString()
                uploads[uploadId] = Upload(fileId, metadata)
                exchange.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
                respond(exchange, 200, "application/json", ByteArray(0))
            }
            else -> error(exchange, 400, "Unsupported request $method $path")
        }
    }

    private fun list(exchange: HttpExchange, query: Map<String, String>) {
        // Only a name = '...' term of q is read and every other term is ignored, while real Drive
        // applies the whole query.
        val name = query["q"]?.let { Regex("name\\s*=\\s*'([^']*)'").find(it)?.groupValues?.get(1) }
        val spaces = query["spaces"]?.split(",")?.map { it.trim() } ?: listOf("drive")
        val fields = query["fields"]?.let { Regex("files\\(([^)]*)\\)").find(it)?.groupValues?.get(1) }
            ?.split(",")?.map { it.trim() } ?: listOf("id", "name")
        val found = files.values.filter { (name == null || it.name == name) && it.parents.any { parent -> parent in spaces } }
        val json = mapOf("files" to found.map { fileJson(it).filterKeys { key -> key in fields } })
        respond(exchange, 200, "application/json", gson.toJson(json).toByteArray())
    }

    /**
     * The whole body is taken as the file in one request; real Drive's resumable sessions also
     * accept the file in several ranged chunks.
     */
    private fun finishUpload(exchange: HttpExchange, uploadId: String, body: ByteArray) {
        val upload = uploads.remove(uploadId) ?: return error(exchange, 404, "Upload session not found")
        // modifiedTime is always the upload time here, while real Drive also lets the request's
        // metadata set it.
        val now = System.currentTimeMillis()
        val file = if (upload.fileId == null) {
            val parents = upload.metadata.getAsJsonArray("parents")?.map { it.asString } ?: listOf("drive")
            DriveFile("file${nextId++}", upload.metadata.get("name")?.asString ?: "Untitled", parents, body, now)
                .also { files[it.id] = it }
        } else {
            files.getValue(upload.fileId).apply {
                upload.metadata.get("name")?.let { name = it.asString }
                bytes = body
                modifiedTime = now
            }
        }
        respond(exchange, 200, "application/json", gson.toJson(fileJson(file)).toByteArray())
    }

    private fun fileJson(file: DriveFile) =
        mapOf("id" to file.id, "name" to file.name, "modifiedTime" to DateTime(file.modifiedTime).toStringRfc3339())

    private fun error(exchange: HttpExchange, code: Int, message: String) =
        respond(exchange, code, "application/json", gson.toJson(mapOf("error" to mapOf("code" to code, "message" to message))).toByteArray())

    private fun respond(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
