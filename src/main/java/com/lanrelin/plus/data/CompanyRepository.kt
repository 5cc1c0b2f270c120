/*
 * Keeps an in-memory list of production companies, published as a StateFlow and seeded with a
 * fixed default list, and saves what it learns to SharedPreferences. init reads cached JSON and
 * merges it with the defaults by id. discoverCompanies walks a range of ids through
 * NetworkClient.tmdbApi, adds results that have a name, then stores the merged list and the last
 * scanned id. If a scan writes before init has loaded the cache, the stored JSON is replaced by
 * defaults plus the newly fetched entries.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CompanyRepository {
    private const val TAG = "CompanyRepository"
    private const val PREFS_NAME = "lanrelin_company_cache"
    private const val KEY_LAST_SCANNED_ID = "last_scanned_id"
    private const val KEY_COMPANIES_JSON = "cached_companies_json"

    /**
     * Seed list shown before any cache or scan has run; in merges these come after cached entries,
     * so a cached company with the same id wins.
     */
    private val defaultPopularStudios = listOf(
        ProductionCompany(420, "Marvel Studios", "/hUeeO391L34Ju3iFiP93M3yR2R8.png", "US"),
        ProductionCompany(2, "Walt Disney Pictures", "/wLj18e09e1wBvR6iX2yM3eS52A.png", "US"),
        ProductionCompany(174, "Warner Bros. Pictures", "/1S3p6M4eT4rY6eM8kX1y2.png", "US"),
        ProductionCompany(33, "Universal Pictures", "/83o3koL82beA43eF09a8U3u.png", "US"),
        ProductionCompany(4, "Paramount Pictures", "/f2I7i62C278u1C5s7.png", "US"),
        ProductionCompany(5, "Columbia Pictures", "/2A66X6oE3C8B7y6s.png", "US"),
        ProductionCompany(3, "Pixar", "/1T2eY3B5rY6u7iM8oP.png", "US"),
        ProductionCompany(41077, "A24", "/1p5T2Y3B5rY6u7iM8oP.png", "US"),
        ProductionCompany(9993, "DC Entertainment", "/9993dc.png", "US"),
        ProductionCompany(1632, "Lionsgate", "/1632lg.png", "US"),
        ProductionCompany(127928, "20th Century Studios", "/127928fox.png", "US"),
        ProductionCompany(10342, "Studio Ghibli", "/10342ghibli.png", "JP"),
        ProductionCompany(34161, "MAPPA", "/34161mappa.png", "JP"),
        ProductionCompany(5542, "Toei Animation", "/5542toei.png", "JP")
    )

    /**
     * Every update replaces the whole list, so collectors of companies always receive a new list
     * value.
     */
    private val _companies = MutableStateFlow<List<ProductionCompany>>(defaultPopularStudios)

    val companies: StateFlow<List<ProductionCompany>> = _companies.asStateFlow()

    /**
     * Initialize the repository by loading any cached companies from SharedPreferences
     * and merging them with the default studios.
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_COMPANIES_JSON, null)
        // Missing or blank JSON leaves the defaults in place; a parse failure is logged and also
        // leaves the list unchanged.
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<ProductionCompany>>() {}.type
                val cachedList: List<ProductionCompany> = Gson().fromJson(json, type)
                // An empty cached list is ignored, so the defaults stay.
                if (cachedList.isNotEmpty()) {
                    // Merge the cached list with defaults (preserving id uniqueness)
                    val merged = (cachedList + defaultPopularStudios)
                        .distinctBy { it.id }
                    // distinctBy keeps the first occurrence of each id, so cached entries override
                    // defaults with the same id.
                    _companies.value = merged
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load cached companies", e)
            }
        }
    }

    /**
     * Volatile because the reset in finally runs outside the lock and must be seen by other
     * threads.
     */
    @Volatile
    private var isScanning = false

    /**
     * Fetches company details from TMDB for the next range of company ids, adds the ones
     * that have a name, and stores the merged list and the last scanned id.
     */
    suspend fun discoverCompanies(context: Context, maxIdToScan: Int = 100) {
        withContext(Dispatchers.IO) {
            // Check-and-set under the object's lock stops two calls from scanning at once; a
            // second caller returns immediately without scanning.
            synchronized(this@CompanyRepository) {
                if (isScanning) return@withContext
                isScanning = true
            }
            try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastScannedId = prefs.getInt(KEY_LAST_SCANNED_ID, 0)
            val startId = lastScannedId + 1
            // The range is inclusive: with a last id of 0 and the default 100, ids 1 through 101
            // are requested. Once the last id reaches 500, startId exceeds endId, the loop runs
            // zero times and 500 is stored again.
            val endId = (startId + maxIdToScan).coerceAtMost(500) // upper bound on scanned ids

            val newFetched = mutableListOf<ProductionCompany>()
            val bearerToken = "YOUR_TMDB_API_READ_ACCESS_TOKEN"

            for (id in startId..endId) {
                try {
                    val company = NetworkClient.tmdbApi.getCompanyDetails(id, "Bearer $bearerToken")
                    // Null responses, blank names and thrown exceptions all skip the id.
                    if (company != null && !company.name.isNullOrBlank()) {
                        newFetched.add(company)
                    }
                } catch (e: Exception) {
                    // Skip ids that fail to load
                }
                // short pause between requests
                delay(50)
            }

            if (newFetched.isNotEmpty()) {
                val currentList = _companies.value
                // Existing entries come first, so a refetched id keeps its earlier data.
                val updatedList = (currentList + newFetched).distinctBy { it.id }
                _companies.value = updatedList

                // Update SharedPreferences cached JSON and lastScannedId
                val json = Gson().toJson(updatedList)
                prefs.edit()
                    .putString(KEY_COMPANIES_JSON, json)
                    .putInt(KEY_LAST_SCANNED_ID, endId)
                    .apply()
            } else {
                // The last scanned id advances even when nothing was found, so the next call
                // starts past this range.
                prefs.edit().putInt(KEY_LAST_SCANNED_ID, endId).apply()
            }
            } finally {
                // Cleared even on failure or cancellation so later scans are not blocked.
                isScanning = false
            }
        }
    }
}
