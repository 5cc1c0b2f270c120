// Stand-in for the web sites the in-app browser opens and downloads from (host www.files.example):
// a page linking the files, files whose bytes and names follow from the request, redirects to them,
// a link whose name and type come only from its headers, and a media stream.
package com.lanrelin.plus.stubs

object BrowserStub {
    const val HOST = "www.files.example"

    // The first bytes of each kind of file, so the app can tell the type from the content.
    private val SIGNATURES = mapOf("pdf" to "%PDF-1.4\n", "zip" to "PK\u0003\u0004", "mp4" to "\u0000\u0000\u0000\u0018ftypmp42", "txt" to "")

    private fun file(name: String, size: Int = 4096): String {
        val head = SIGNATURES[name.substringAfterLast('.', "").lowercase()] ?: ""
        return buildString { append(head); while (length < size) append(name).append(' ').append(length).append('\n') }.take(size)
    }

    fun handle(r: StubRequest): StubReply {
        val path = r.path.substringBefore('?')
        return when {
            path == "" || path == "index.html" -> StubReply(200, "<html><head><title>Files</title></head><body>" +
                listOf("get/report.pdf", "go/report.pdf", "download?id=7", "media/clip.mp4").joinToString("") { "<a href=\"/$it\">$it</a> " } +
                "</body></html>", "text/html; charset=utf-8")
            path.startsWith("get/") -> StubReply(200, file(path.removePrefix("get/")), "application/octet-stream", headers =
                mapOf("Content-Disposition" to "attachment; filename=\"${path.removePrefix("get/")}\""))
            path.startsWith("go/") -> StubReply(302, "", "text/plain", headers = mapOf("Location" to "https://$HOST/get/${path.removePrefix("go/")}"))
            // The URL names nothing: the file's name is in Content-Disposition, its type in its first bytes.
            path == "download" -> {
                val id = r.params["id"] ?: return json(400, mapOf("error" to "id is required"))
                StubReply(200, file("archive.zip"), "application/octet-stream", headers = mapOf("Content-Disposition" to "attachment; filename=\"season-$id.zip\""))
            }
            path.startsWith("media/") -> StubReply(200, file(path.removePrefix("media/"), 8192), "video/mp4")
            else -> json(404, mapOf("error" to "no such file"))
        }
    }
}
