// Stand-in for the backend's comment uploads: upload_comment_image.php (multipart "image") and upload_comment_media.php
// (multipart "file" with a "type" of image, video or audio) keep the uploaded bytes in memory and answer their URL on the
// backend host, where s/comment_media/<name> serves the same bytes back.
package com.lanrelin.plus.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CommentMediaStub {
    val ENDPOINTS = setOf("upload_comment_image.php", "upload_comment_media.php")
    private val TYPES = mapOf("image" to "image/jpeg", "video" to "video/mp4", "audio" to "audio/mp4")
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    /** Paths of the uploaded files fetched back (what a comment's image or player loaded). */
    val served: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun upload(r: StubRequest, endpoint: String): StubReply {
        if (r.method != "POST") return json(405, mapOf("error" to "POST only"))
        val image = endpoint == "upload_comment_image.php"
        val type = if (image) "image" else r.params["type"]
        val mime = TYPES[type] ?: return json(400, mapOf("error" to "type must be image, video or audio"))
        val (fileName, bytes) = filePart(r, if (image) "image" else "file") ?: return json(400, mapOf("error" to "No file uploaded"))
        val name = UUID.randomUUID().toString().replace("-", "") + "." + fileName.substringAfterLast('.', "bin")
        files[name] = mime to bytes
        val url = "https://${r.host}/s/comment_media/$name"
        return json(200, if (image) mapOf("success" to true, "image_url" to url) else mapOf("success" to true, "media_url" to url, "type" to type))
    }

    fun serve(r: StubRequest): StubReply {
        val name = r.path.removePrefix("s/comment_media/").substringBefore("?")
        val (mime, bytes) = files[name] ?: return StubReply(404, "Not found", "text/plain")
        served += name
        return StubReply(200, "", mime, bytes)
    }

    // The named file part of a multipart body, read as bytes (ISO-8859-1 maps each byte to one char and back).
    private fun filePart(r: StubRequest, field: String): Pair<String, ByteArray>? {
        val boundary = r.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null } ?: return null
        val body = String(r.body, Charsets.ISO_8859_1)
        return body.split("--$boundary").firstNotNullOfOrNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val fileName = Regex("name=\"$field\"; filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@firstNotNullOfOrNull null
            fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }?.takeIf { it.second.isNotEmpty() }
    }
}
