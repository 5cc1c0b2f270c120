/*
 * Turns a link into a final destination held in resolvedUrl, then clears isLoadingAd. Links naming
 * ads.php are fetched as JSON, candidates gathered from ad_links, ad_urls, url and click_url,
 * filtered, and one picked at random; any other link passes through unchanged. Network or parsing
 * failures, and an empty candidate list, both end at the community page.
 */
package com.lanrelin.plus.ui

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class ResolveAdUrlAction(
    private val url: String,
    private val resolvedUrl: MutableState<String>,
    private val isLoadingAd: MutableState<Boolean>
) {
    operator fun invoke() {
        try {
            // Any URL containing ads.php, with or without the /api/ prefix, takes the fetch path.
            if (url.contains("/api/ads.php") || url.contains("ads.php")) {
                try {
                    // Fetch the ad links as JSON via HttpURLConnection
                    val connection = URL(com.lanrelin.plus.data.stubUrl(url)).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // Five-second limits on connecting and on reading; a timeout throws and lands
                    // in the catch below.
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    val jsonObj = JSONObject(response)
                    val allLinks = mutableListOf<String>()

                    // Check ad_links array
                    val linksArray: JSONArray? = jsonObj.optJSONArray("ad_links")
                    if (linksArray != null) {
                        for (i in 0 until linksArray.length()) {
                            allLinks.add(linksArray.getString(i))
                        }
                    }

                    // Check ad_urls array
                    val urlsArray = jsonObj.optJSONArray("ad_urls")
                    if (urlsArray != null) {
                        for (i in 0 until urlsArray.length()) {
                            allLinks.add(urlsArray.getString(i))
                        }
                    }

                    // Check fallback url or click_url
                    val fallbackUrl = jsonObj.optString("url", "")
                    // optString with an empty default plus isNotBlank means a missing or
                    // whitespace-only field adds nothing.
                    if (fallbackUrl.isNotBlank()) allLinks.add(fallbackUrl)

                    val fallbackClick = jsonObj.optString("click_url", "")
                    if (fallbackClick.isNotBlank()) allLinks.add(fallbackClick)

                    // Keep only http links that don't point back to the ad API
                    val validLinks = allLinks.filter {
                        it.startsWith("http") && !it.contains("/api/ads.php")
                    }

                    // Pick one random link
                    val finalResolved = validLinks.randomOrNull() ?: "https://community.example/"

                    // finalResolved is either one random valid link or the community page when
                    // randomOrNull found nothing left after filtering.
                    resolvedUrl.value = finalResolved
                } catch (e: Exception) {
                    // If fetching or parsing fails, fall back to the community page
                    resolvedUrl.value = "https://community.example/"
                }
            } else {
                resolvedUrl.value = url
            }
        } finally {
            // Runs however invoke exits, including exceptions outside the inner catch, so the
            // loading flag is cleared on every path.
            isLoadingAd.value = false
        }
    }
}
