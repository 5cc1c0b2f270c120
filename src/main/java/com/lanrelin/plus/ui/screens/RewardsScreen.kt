/*
 * Builds the rewards page from two flows: the UI state of RewardsViewModel and the sponsor list of
 * SponsorManager. Both are collected as Compose state, so each emission redraws the page. One
 * LaunchedEffect on first composition loads the sponsors and then fetches the share link. Actions
 * either go to RewardsViewModel (check-in, redeem, refresh, sponsor visit) or to top-level
 * helpers. Those helpers receive this screen's own remembered holders, such as the gift form
 * fields, so they can update the form directly. Messages from callbacks reach the user through one
 * shared toast lambda.
 */
package com.lanrelin.plus.ui.screens

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.RewardedAdManager
import com.lanrelin.plus.data.RewardsRepository
import com.lanrelin.plus.data.ShareInfo
import com.lanrelin.plus.data.SponsorManager
import com.lanrelin.plus.data.getCurrentCheckinState
import com.lanrelin.plus.ui.components.BadgeIcon
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.RewardsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Points: daily check-in, balance, redeem for premium days, gift, sponsors, rewarded ad, share link. */
@Composable
fun RewardsScreen(viewModel: MainViewModel, rewards: RewardsViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ui by rewards.ui.collectAsState()
    val sponsors by SponsorManager.sponsors.collectAsState()
    // Stays null until the share link arrives. getOrNull turns a failed Result into null, so the
    // invite line simply stays hidden.
    val share = remember { mutableStateOf<ShareInfo?>(null) }
    // Posting through a Main-dispatcher coroutine lets any caller show a Toast from whatever
    // thread it runs on. That includes the callbacks handed to RewardsViewModel and
    // RewardedAdManager.
    val toast: (String) -> Unit = { scope.launch(Dispatchers.Main) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // The gift form lives in remember, not in the view model, so it survives recomposition but
    // resets when the screen leaves composition. sendGiftPoints gets these holders so it can
    // update them.
    val giftUser = remember { mutableStateOf("") }
    val giftAmount = remember { mutableStateOf("") }
    val giftLoading = remember { mutableStateOf(false) }
    val giftError = remember { mutableStateOf("") }
    // Only openPaymentCheckout, which receives this holder, can change it on this screen. Once
    // true, the error line below stays shown.
    val paymentUnavailable = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition and not on every recomposition.
    // The share link request starts only after loadSponsors returns, since both run in order in
    // one coroutine.
    LaunchedEffect(Unit) {
        SponsorManager.loadSponsors()
        share.value = RewardsRepository().getShareLink().getOrNull()
    }
    // Recomputed on each recomposition from the streak day and the last check-in date. Its
    // canClaim gates the button and its message labels it.
    val checkinState = getCurrentCheckinState(ui.streakDay, ui.lastCheckinDate)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Rewards", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        Text("Balance: ${ui.balance} points", color = MaterialTheme.colorScheme.onBackground)
        Text("Streak: day ${ui.streakDay} of 7", color = MaterialTheme.colorScheme.onBackground)
        if (ui.isPremium) Text("Premium until ${ui.premiumUntil ?: "-"}", color = MaterialTheme.colorScheme.primary)
        if (!ui.isPremium) Button(onClick = { scope.launch(Dispatchers.Main) { openPaymentCheckout(context, paymentUnavailable) } }) { Text("Get premium") }
        if (paymentUnavailable.value) Text("Payments are unavailable right now.", color = MaterialTheme.colorScheme.error)
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Three things disable check-in: a request in flight, a check-in already recorded today,
        // or a state that forbids claiming. checkedInToday also overrides the label, so after a
        // claim the button reads "Come back tomorrow!" whatever checkinState says.
        Button(onClick = { rewards.checkin(toast) }, enabled = !ui.isCheckinLoading && !ui.checkedInToday && checkinState.canClaim) {
            Text(if (ui.checkedInToday) "Come back tomorrow!" else checkinState.message)
        }
        Text("Redeem", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        ui.catalog.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.premiumDays} premium days for ${item.pointsCost} points", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                // Only the catalog id goes to redeem. The point cost is shown but not sent.
                TextButton(onClick = { rewards.redeem(item.id) }) { Text("Redeem ${item.pointsCost}") }
            }
        }
        Text("Gift points", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        OutlinedTextField(giftUser.value, { giftUser.value = it }, label = { Text("Username") })
        // Non-digits are dropped as they are typed, so "1a2" becomes "12". A value too large for
        // Int, such as "99999999999", still fails toIntOrNull and counts as 0, which keeps Send
        // disabled.
        OutlinedTextField(giftAmount.value, { giftAmount.value = it.filter(Char::isDigit) }, label = { Text("Amount") })
        if (giftError.value.isNotBlank()) Text(giftError.value, color = MaterialTheme.colorScheme.error)
        // Enabled only when no gift is loading, a username is present and the amount parses above
        // 0; "" or "0" disable it. Loading is set and the old error cleared before the coroutine
        // starts, so the button is disabled on the next frame.
        Button(onClick = {
            giftLoading.value = true
            giftError.value = ""
            scope.launch(Dispatchers.Main) {
                // The amount falls back to 0 if it fails to parse. The two lambdas are handed to
                // sendGiftPoints as callbacks: one refreshes the rewards state and the other
                // empties both fields.
                sendGiftPoints(giftAmount.value.toIntOrNull() ?: 0, context, { rewards.refresh() }, { giftUser.value = ""; giftAmount.value = "" },
                    giftUser, giftLoading, giftError)
            }
        }, enabled = !giftLoading.value && giftUser.value.isNotBlank() && (giftAmount.value.toIntOrNull() ?: 0) > 0) { Text("Send points") }
        Text("Earn more", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        // The ad needs an Activity. If the context is not a ComponentActivity, the tap does
        // nothing and shows no message.
        Button(onClick = {
            (context as? ComponentActivity)?.let { activity ->
                RewardedAdManager.launch(activity, onEarned = { rewards.refresh() }, onError = toast)
            }
        }) { Text("Watch an ad") }
        // Shows the link with its reward and today's count against the daily cap, for example "3/5
        // today".
        share.value?.let { Text("Invite friends: ${it.link} (+${it.rewardPoints} points, ${it.todayCount}/${it.dailyCap} today)", color = MaterialTheme.colorScheme.onBackground) }
        sponsors.forEach { sponsor ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(sponsor.name, color = MaterialTheme.colorScheme.onBackground)
                        // Every sponsor gets the same "Verified" badge, coloured by its own
                        // verificationBadgeColor. The badge's login action routes to the main view
                        // model.
                        BadgeIcon(Badge(name = "Verified", color = sponsor.verificationBadgeColor), Modifier.padding(start = 4.dp), onLoginClick = { viewModel.openLogin() })
                    }
                    Text(sponsor.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // triggerSponsorVisit receives an opener that shows a URL in the app's WebView
                // screen, plus the toast for messages.
                TextButton(onClick = { rewards.triggerSponsorVisit(sponsor, { viewModel.openWebView(it) }, toast) }) { Text("Visit") }
            }
        }
    }
}
