// Stand-in for the update service (app-updates.example/api/app_version.php), the kill switch
// (status.php on the DomainManager status domains) and the site's api/announcements.php.
// The state starts from updates.json; a test may change it before the app starts.
package com.lanrelin.plus.stubs

object UpdatesStub {
    val HOSTS = listOf("app-updates.example", "app-updates-backup.example", "status.portal.example", "status.mirror-two.example", "status.mirror-three.example")
    private val seed = StubServers.data("updates.json")
    private fun seeded(key: String) = seed[key].asString

    @Volatile var latestVersion = seeded("latest_version")
    @Volatile var status = seeded("status")
    @Volatile var minVersion = seeded("min_version")

    fun handle(r: StubRequest): StubReply = when (r.path.substringBefore("?")) {
        "api/app_version.php" ->
            json(200, mapOf("latest_version" to latestVersion, "update_url" to seeded("update_url"), "message" to seeded("release_notes")))
        "status.php" -> json(200, mapOf(
            "status" to status, "message" to if (status == "active") null else seeded("status_message"),
            "min_version" to minVersion, "update_url" to seeded("update_url"), "timestamp" to System.currentTimeMillis() / 1000,
        ))
        else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
    }

    /** The site's announcements for the screen asked for. */
    fun announcements(r: StubRequest): StubReply {
        val list = seed.getAsJsonArray("announcements").map { it.asJsonObject }.filter { it["screen"].asString == r.params["screen"] }
        return json(200, mapOf("success" to true, "data" to list, "total" to list.size))
    }
}
