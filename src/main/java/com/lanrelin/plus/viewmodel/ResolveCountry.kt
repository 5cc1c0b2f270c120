/*
 * Finds the country for a location with Geocoder, saves its code and name in the UI state, then
 * loads trending content for that region. A failed or empty lookup ends in the fallback, which
 * uses the device locale's region only when no country code is stored yet.
 */
package com.lanrelin.plus.viewmodel

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun MainViewModel.resolveCountry(geocoder: Geocoder, location: Location) {
    val addresses = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ delivers results asynchronously through a listener
            suspendCancellableCoroutine<List<Address>> { cont ->
                try {
                    geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addr: MutableList<Address>) {
                                cont.resume(addr) {}
                            }

                            override fun onError(errorMessage: String?) {
                                // Errors resume with an empty list rather than leaving the
                                // coroutine suspended.
                                cont.resume(emptyList()) {}
                            }
                        }
                    )
                } catch (e: Exception) {
                    cont.resume(emptyList()) {}
                }
            }
        } else {
            geocoder.getFromLocation(location.latitude, location.longitude, 1)
        }
    } catch (e: Exception) {
        // Exceptions from the blocking pre-33 call become null, which the next block handles like
        // an empty result.
        null
    }

    try {
        val countryCode = addresses?.firstOrNull()?.countryCode
            ?: throw Exception("No country code found")
        val countryName = addresses?.firstOrNull()?.countryName
        // When countryName is null, the name is derived from the code through Locale in the
        // default display language.
        _uiState.update { state ->
            state.copy(
                countryCode = countryCode,
                countryName = countryName ?: Locale.Builder()
                    .setRegion(countryCode).build().displayCountry
            )
        }
        loadTrendingInRegion(countryCode)
    } catch (e: Exception) {
        // Fall back to the device locale's region when no country is known yet
        if (_uiState.value.countryCode == null) {
            // A blank locale country falls back to US.
            loadTrendingInRegion(Locale.getDefault().country.ifBlank { "US" })
        }
    }
}
