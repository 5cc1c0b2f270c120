/*
 * Keeps the rewards screen state in one StateFlow, and every operation updates it by copying the
 * current value with changed fields. refresh loads the server state at construction, and runs
 * again after a successful sponsor claim and after most check-in outcomes. checkin, redeem and the
 * sponsor-visit claim each call the repository and merge its result into that state. A sponsor
 * visit starts a delayed claim job tracked by activeSponsorId, activeSponsorJob and
 * activeSponsorVisitStartMs. checkSponsorVisitDurationOnResume reads those three fields when the
 * user comes back and cancels the job if the visit was too short.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.RewardsRepository
import com.lanrelin.plus.data.SponsorItem
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getCurrentCheckinState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RewardsViewModel(
    private val repo: RewardsRepository = RewardsRepository()
) : ViewModel() {
    /**
     * Only this class writes the state; the UI collects the read-only ui view.
     */
    private val _ui = MutableStateFlow(RewardsUiState())
    val ui: StateFlow<RewardsUiState> = _ui.asStateFlow()

    /**
     * Non-null only while a sponsor claim timer is pending; it is cleared on claim success, on
     * claim failure or on an early return.
     */
    var activeSponsorId: String? = null
        private set
    private var activeSponsorJob: kotlinx.coroutines.Job? = null
    /**
     * Not reset after a claim, so it only means something while activeSponsorId is set.
     */
    var activeSponsorVisitStartMs: Long = 0
        private set

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Clears any old error at the start of each load, so a stale message does not outlive
            // a new attempt.
            _ui.value = _ui.value.copy(loading = true, error = null)
            val res = repo.getState()
            // A Result is either success or failure, so only one of this branch and the one below
            // runs.
            if (res.isSuccess) {
                val state = res.getOrThrow()
                _ui.value = _ui.value.copy(
                    balance = state.balance,
                    isPremium = state.isPremium,
                    premiumUntil = state.premiumUntil,
                    streakDay = state.streakDay,
                    checkedInToday = state.checkedInToday,
                    lastCheckinDate = state.lastCheckinDate,
                    nextStreak = state.nextStreak,
                    nextReward = state.nextReward,
                    catalog = state.catalog,
                    loading = false
                )
            }
            res.exceptionOrNull()?.let {
                // Still stop loading; surface error for logged-in users only
                val surfaceError = if (UserDataStore.isLoggedIn) it.message else null
                _ui.value = _ui.value.copy(loading = false, error = surfaceError)
            }
        }
    }

    /**
     * Triggered immediately when the user opens a sponsor's WebView.
     * Opens the WebView, then after 6 seconds calls the claim API.
     */
    fun triggerSponsorVisit(
        sponsor: SponsorItem,
        onOpenWebView: (url: String) -> Unit,
        onToastMessage: (String) -> Unit = {}
    ) {
        // A blank URL is still passed to onOpenWebView below but is not marked.
        if (sponsor.url.isNotBlank()) {
            com.lanrelin.plus.data.UserDataStore.markAsNotAd(sponsor.url)
        }
        
        // Read before the WebView opens; a sponsor already visited today still opens but starts no
        // timer.
        val alreadyVisited = com.lanrelin.plus.data.UserDataStore.isBrandVisitedToday(sponsor.id)
        
        // Always open the WebView - never block user from viewing content
        onOpenWebView(sponsor.url)

        if (alreadyVisited) {
            // Already claimed today — do not register timer or call API
            return
        }

        // Only one sponsor timer exists at a time, so a new visit replaces any pending one.
        activeSponsorJob?.cancel()
        activeSponsorId = sponsor.id
        activeSponsorVisitStartMs = System.currentTimeMillis()

        activeSponsorJob = viewModelScope.launch {
            // If the job is cancelled during this wait, by the resume check or when the ViewModel
            // is cleared, the claim API is never called.
            kotlinx.coroutines.delay(6_000)  // wait 6 seconds for points
            
            val res = repo.claimSponsorVisit(sponsor.id)
            if (res.isSuccess) {
                val result = res.getOrThrow()
                com.lanrelin.plus.data.UserDataStore.markBrandVisitedToday(sponsor.id)
                _ui.value = _ui.value.copy(
                    balance = if (result.balance > 0) result.balance else _ui.value.balance + result.reward,
                    lastEarnedReward = result.reward
                )
                onToastMessage(result.message)
                activeSponsorId = null
                refresh()   // pull fresh balance from server
            }
            res.exceptionOrNull()?.let {
                val msg = it.message ?: "Could not claim visit reward"
                // Failure messages containing "Canceled" are dropped without a toast or marking.
                if (!msg.contains("Canceled", ignoreCase = true)) {
                    // Handle already claimed case
                    if (msg.contains("already", ignoreCase = true) || msg.contains("claimed", ignoreCase = true) || msg.contains("limit", ignoreCase = true)) {
                        com.lanrelin.plus.data.UserDataStore.markBrandVisitedToday(sponsor.id)
                    } else {
                        onToastMessage(msg)
                    }
                }
                activeSponsorId = null
            }
        }
    }

    /**
     * Checks if the user returned before 6 seconds were elapsed. Cancels the webview reward count.
     */
    fun checkSponsorVisitDurationOnResume(onToastMessage: (String) -> Unit) {
        val sponsorId = activeSponsorId
        if (sponsorId != null) {
            // Integer division truncates, so 5.9 s counts as 5 and cancels, while 6.0 s counts as
            // 6 and keeps the claim.
            val elapsedSec = (System.currentTimeMillis() - activeSponsorVisitStartMs) / 1000L
            if (elapsedSec < 6L) {
                activeSponsorJob?.cancel()
                activeSponsorJob = null
                activeSponsorId = null
                onToastMessage("You have to check the brand out for at least 6 seconds to earn points")
            }
        }
    }

    fun checkin(onToastMessage: (String) -> Unit = {}) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(isCheckinLoading = true, error = null)
            // Taken from the state before the call, so the toast names the day being claimed, not
            // the day the server returns.
            val currentState = getCurrentCheckinState(
                streakDay = _ui.value.streakDay,
                lastCheckinDate = _ui.value.lastCheckinDate
            )
            val claimedDay = currentState.activeDay
            val result = repo.checkinDetailed()

            if (result.isSuccess) {
                val checkin = result.getOrThrow()
                _ui.value = _ui.value.copy(isCheckinLoading = false)

                when (checkin.statusCode) {
                    200 -> {
                        // Uses the device's current date; the US locale keeps the digits ASCII.
                        val nowDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                        // Falls back to the locally computed day when the server sends no positive
                        // streak.
                        val actualNewStreak = if (checkin.streakDay > 0) checkin.streakDay else claimedDay
                        // Day 7 always gives 3 points, even if the server reports another reward;
                        // other days use the server reward, or 1 if it is not positive.
                        val earnedPoints = if (claimedDay == 7) {
                            3
                        } else {
                            if (checkin.reward > 0) checkin.reward else 1
                        }
                        _ui.value = _ui.value.copy(
                            checkedInToday = true,
                            streakDay = actualNewStreak,
                            lastCheckinDate = nowDate,
                            balance = if (checkin.balance > 0) checkin.balance else _ui.value.balance + earnedPoints,
                            lastEarnedReward = earnedPoints
                        )
                        val message = "Day $claimedDay Claimed! +$earnedPoints Points"
                        onToastMessage(message)
                        refresh()
                    }
                    // 409 is treated as already checked in today: the local state is set to match
                    // and no points are added.
                    409 -> {
                        val nowDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                        _ui.value = _ui.value.copy(checkedInToday = true, lastCheckinDate = nowDate)
                        onToastMessage("Come back tomorrow!")
                        refresh()
                    }
                    // Only the loading flag changes here; no refresh runs, and the streak state is
                    // left alone.
                    401 -> {
                        onToastMessage("Please log in to claim daily check-in points")
                    }
                    else -> {
                        onToastMessage(checkin.message.ifBlank { "Failed to claim. Try again." })
                    }
                }
            }
            result.exceptionOrNull()?.let {
                _ui.value = _ui.value.copy(isCheckinLoading = false)
                val msg = it.message ?: "Failed to claim. Try again."
                // A failure whose message says "already" or "claimed" is handled like a 409.
                if (msg.contains("already", ignoreCase = true) || msg.contains("claimed", ignoreCase = true)) {
                    val nowDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                    _ui.value = _ui.value.copy(checkedInToday = true, lastCheckinDate = nowDate)
                    onToastMessage("Come back tomorrow!")
                } else {
                    onToastMessage("Failed to claim. Try again.")
                }
                refresh()
            }
        }
    }

    fun redeem(catalogId: Int) {
        viewModelScope.launch {
            val res = repo.redeem(catalogId)
            if (res.isSuccess) {
                // Destructures the result as premiumUntil first and balance second; the order of
                // the returned pair matters.
                val (premiumUntil, balance) = res.getOrThrow()
                _ui.value = _ui.value.copy(
                    balance = balance,
                    isPremium = true,
                    premiumUntil = premiumUntil
                )
                // Called only after a redeem succeeds.
                FeatureGate.refresh()
            }
            res.exceptionOrNull()?.let {
                // Unlike refresh, redeem errors are shown whether or not the user is logged in.
                _ui.value = _ui.value.copy(error = it.message)
            }
        }
    }

    fun clearError() { _ui.value = _ui.value.copy(error = null) }
}
