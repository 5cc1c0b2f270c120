/*
 * Looks up award wins and nominations for actors and titles, plus extra show metadata, by sending
 * SPARQL queries to the Wikidata query endpoint through one shared OkHttp client. The two award
 * fetchers each build a query and pass it to executeSparqlQuery. That function parses the JSON
 * result rows into deduplicated win and nomination lists, and the fetcher stores the result in its
 * own in-memory map. enrichImdbMetadata sends its own one-row query and fills only the movie
 * fields that are still null. Every public function suspends and moves the blocking OkHttp call
 * onto Dispatchers.IO, and failures become empty results or the unchanged movie instead of
 * exceptions.
 */
package com.lanrelin.plus.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object WikidataService {
    /**
     * Every request in this object uses this client. Connecting and reading each give up after 12
     * seconds, and a timeout shows up as an exception that the callers below catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .addInterceptor(StubInterceptor)
        .build()

    private val USER_AGENT = "LanreLinAgent1/1.0 (https://agent.example; support@agent.example)"

    /**
     * The actor map is keyed by IMDb ID, or by the trimmed lowercase name when there is no ID; the
     * media map is keyed by IMDb ID. Nothing in this object removes entries, so any stored result
     * is reused for the life of the process, including an empty one.
     */
    private val actorAwardsCache = ConcurrentHashMap<String, MediaAwardsInfo>()
    private val mediaAwardsCache = ConcurrentHashMap<String, MediaAwardsInfo>()

    // Escapes a value for use inside a double-quoted SPARQL string literal
    private fun escapeSparqlLiteral(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    suspend fun fetchActorAwards(imdbId: String?, actorName: String): MediaAwardsInfo = withContext(Dispatchers.IO) {
        // A non-blank IMDb ID takes priority over the name. For example, a null ID with the name "
        // Some Actor " gives the key "some actor".
        val cacheKey = if (!imdbId.isNullOrBlank()) imdbId else actorName.trim().lowercase()
        // A cache hit returns before any network work. If two coroutines miss at the same moment,
        // both send a query and the later write replaces the earlier one.
        actorAwardsCache[cacheKey]?.let { return@withContext it }

        // Both branches combine two parts: award statements tagged Winner and nomination
        // statements tagged Nominee. The rows are sorted by year, newest first, and capped at 25.
        // The label service fills ?awardLabel and ?workLabel with English text.
        val sparqlQuery = if (!imdbId.isNullOrBlank()) {
            // The ID goes inside a quoted literal, so backslashes and quotes are escaped first to
            // keep the query well formed.
            val cleanId = escapeSparqlLiteral(imdbId)
            """
            SELECT ?awardLabel ?workLabel ?year ?status WHERE {
              {
                ?actor wdt:P345 "$cleanId" .
                ?actor p:P166 ?statement .
                ?statement ps:P166 ?award .
                BIND("Winner" AS ?status)
                OPTIONAL { ?statement pq:P1686 ?work . }
                OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
              }
              UNION
              {
                ?actor wdt:P345 "$cleanId" .
                ?actor p:P1411 ?statement .
                ?statement ps:P1411 ?award .
                BIND("Nominee" AS ?status)
                OPTIONAL { ?statement pq:P1686 ?work . }
                OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
              }
              SERVICE wikibase:label { bd:serviceParam wikibase:language "en". }
            }
            ORDER BY DESC(?year)
            LIMIT 25
            """.trimIndent()
        } else {
            // Fallback to name matching if no IMDb ID is present
            val cleanName = escapeSparqlLiteral(actorName)
            """
            SELECT ?awardLabel ?workLabel ?year ?status WHERE {
              {
                ?actor ?label "$cleanName"@en .
                ?actor p:P166 ?statement .
                ?statement ps:P166 ?award .
                BIND("Winner" AS ?status)
                OPTIONAL { ?statement pq:P1686 ?work . }
                OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
              }
              UNION
              {
                ?actor ?label "$cleanName"@en .
                ?actor p:P1411 ?statement .
                ?statement ps:P1411 ?award .
                BIND("Nominee" AS ?status)
                OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
              }
              SERVICE wikibase:label { bd:serviceParam wikibase:language "en". }
            }
            ORDER BY DESC(?year)
            LIMIT 25
            """.trimIndent()
        }

        val result = executeSparqlQuery(sparqlQuery)
        actorAwardsCache[cacheKey] = result
        result
    }

    /**
     * Returns the cached value, an empty result for a blank ID, or a fresh query result that is
     * then cached.
     */
    suspend fun fetchMediaAwards(imdbId: String): MediaAwardsInfo = withContext(Dispatchers.IO) {
        // A blank ID returns an empty result without querying or caching anything.
        if (imdbId.isBlank()) return@withContext MediaAwardsInfo()
        mediaAwardsCache[imdbId]?.let { return@withContext it }

        val cleanId = escapeSparqlLiteral(imdbId)
        // Uses the same Winner/Nominee union as the actor query, but matches the title entity
        // itself. There is no work qualifier, so workTitle always comes back null, and the result
        // is capped at 20 rows.
        val sparqlQuery = """
        SELECT ?awardLabel ?workLabel ?year ?status WHERE {
          {
            ?work wdt:P345 "$cleanId" .
            ?work p:P166 ?statement .
            ?statement ps:P166 ?award .
            BIND("Winner" AS ?status)
            OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
          }
          UNION
          {
            ?work wdt:P345 "$cleanId" .
            ?work p:P1411 ?statement .
            ?statement ps:P1411 ?award .
            BIND("Nominee" AS ?status)
            OPTIONAL { ?statement pq:P585 ?date . BIND(YEAR(?date) AS ?year) }
          }
          SERVICE wikibase:label { bd:serviceParam wikibase:language "en". }
        }
        ORDER BY DESC(?year)
        LIMIT 20
        """.trimIndent()

        val result = executeSparqlQuery(sparqlQuery)
        mediaAwardsCache[imdbId] = result
        result
    }

    /**
     * Sends the query and turns the result table into a MediaAwardsInfo. A non-success status, a
     * missing body, malformed JSON or any thrown exception each yield an empty MediaAwardsInfo().
     */
    private fun executeSparqlQuery(sparqlQuery: String): MediaAwardsInfo {
        return try {
            // addQueryParameter percent-encodes the whole multi-line query into the URL.
            val httpUrl = "https://query.wikidata.org/sparql".toHttpUrl().newBuilder()
                .addQueryParameter("query", sparqlQuery)
                .build()

            // Asks for the SPARQL JSON results format. The parsing below expects results.bindings
            // to be an array of rows, where each column is an object with a value field.
            val request = Request.Builder()
                .url(httpUrl)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/sparql-results+json")
                .get()
                .build()

            // use is inline, so the early returns inside it leave executeSparqlQuery directly, and
            // the response is still closed on every path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return MediaAwardsInfo()
                val bodyString = response.body?.string() ?: return MediaAwardsInfo()

                val wins = mutableListOf<WikidataAwardItem>()
                val nominations = mutableListOf<WikidataAwardItem>()

                val json = JSONObject(bodyString)
                val bindings = json.optJSONObject("results")
                    ?.optJSONArray("bindings")

                if (bindings != null) {
                    for (i in 0 until bindings.length()) {
                        val binding = bindings.optJSONObject(i) ?: continue
                        // A row without an award label is skipped. The year and the work stay null
                        // when their OPTIONAL parts did not match.
                        val awardName = binding.optJSONObject("awardLabel")?.optString("value") ?: continue
                        val year = binding.optJSONObject("year")?.optString("value")
                        val work = binding.optJSONObject("workLabel")?.optString("value")
                        // A row with no status counts as a win.
                        val status = binding.optJSONObject("status")?.optString("value") ?: "Winner"

                        val awardItem = WikidataAwardItem(
                            awardName = awardName,
                            year = year,
                            workTitle = work,
                            status = status
                        )

                        // A row is dropped if its list already holds an item with the same award
                        // name (ignoring case) and the same year. For example, two "Best Actor"
                        // rows for 2010 with different works keep only the first. A null year
                        // matches only another null year.
                        if (status.equals("Winner", ignoreCase = true)) {
                            if (wins.none { it.awardName.equals(awardName, ignoreCase = true) && it.year == year }) {
                                wins.add(awardItem)
                            }
                        } else {
                            if (nominations.none { it.awardName.equals(awardName, ignoreCase = true) && it.year == year }) {
                                nominations.add(awardItem)
                            }
                        }
                    }
                }

                MediaAwardsInfo(wins, nominations)
            }
        } catch (e: Exception) {
            // Only the exception message is logged before falling back to an empty result.
            Log.e("WikidataService", "SPARQL error: ${e.message}")
            MediaAwardsInfo()
        }
    }

    /**
     * Enriches TmdbMovie metadata (like total TV shows seasons) by matching the IMDb ID on Wikidata.
     */
    suspend fun enrichImdbMetadata(movie: TmdbMovie): TmdbMovie = withContext(Dispatchers.IO) {
        val imdbId = movie.externalIds?.imdbId
        // Only IDs beginning with "tt" go on to the query; any other or blank ID returns the movie
        // unchanged.
        if (imdbId.isNullOrBlank() || !imdbId.startsWith("tt")) return@withContext movie

        try {
            // Each property is OPTIONAL, so the matched entity still yields a row when some values
            // are missing. LIMIT 1 keeps a single row.
            val sparqlQuery = """
            SELECT ?seasons ?episodes ?runtime ?poster WHERE {
              ?work wdt:P345 "${escapeSparqlLiteral(imdbId)}" .
              OPTIONAL { ?work wdt:P2437 ?seasons . }
              OPTIONAL { ?work wdt:P1113 ?episodes . }
              OPTIONAL { ?work wdt:P2047 ?runtime . }
              OPTIONAL { ?work wdt:P18 ?poster . }
            }
            LIMIT 1
            """.trimIndent()

            val httpUrl = "https://query.wikidata.org/sparql".toHttpUrl().newBuilder()
                .addQueryParameter("query", sparqlQuery)
                .build()

            val request = Request.Builder()
                .url(httpUrl)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/sparql-results+json")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use movie
                val bodyString = response.body?.string() ?: return@use movie
                val json = JSONObject(bodyString)
                val bindings = json.optJSONObject("results")?.optJSONArray("bindings")

                if (bindings != null && bindings.length() > 0) {
                    val binding = bindings.getJSONObject(0)
                    val seasonsStr = binding.optJSONObject("seasons")?.optString("value")
                    val runtimeStr = binding.optJSONObject("runtime")?.optString("value")
                    
                    // toIntOrNull gives null for text that is not a plain integer, such as "42.5",
                    // so that field is left untouched.
                    val seasons = seasonsStr?.toIntOrNull()
                    val runtime = runtimeStr?.toIntOrNull()

                    // An existing badge is kept. Otherwise a seasons value of 3 gives "3 Seasons",
                    // and zero, a negative number or a missing value gives null.
                    val updatedCustomBadge = movie.customBadgeText ?: if (seasons != null && seasons > 0) {
                        "$seasons Seasons"
                    } else null
                    
                    // The Wikidata runtime is used only when the movie has no runtime of its own.
                    val updatedRuntime = movie.runtime ?: runtime

                    // This returns the updated copy from withContext directly, skipping the
                    // fallback below.
                    return@withContext movie.copy(
                        customBadgeText = updatedCustomBadge,
                        runtime = updatedRuntime
                    )
                }
            }
            movie
        } catch (e: Exception) {
            // Any network or parsing exception is logged as a warning together with the ID, and
            // the original movie is returned.
            Log.w("WikidataService", "Enrichment error for $imdbId: ${e.message}")
            movie
        }
    }
}
