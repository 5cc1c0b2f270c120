/*
 * Shows a full-screen web page for a set number of seconds, then reports completion and lets the
 * user close the screen. onCreate reads the page address, a token and a minimum duration from the
 * launch intent, and finishes at once if either string is missing. A composable countdown holds
 * two state values: the seconds left and a completion flag. When the count reaches zero, the flag
 * flips, which swaps the timer badge for a close button, and the token is passed to
 * RewardsRepository.adComplete on the IO dispatcher. Back presses are ignored for the whole life
 * of the activity, so the close button is the only in-app way out.
 */
package com.lanrelin.plus.data

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RewardedAdActivity : ComponentActivity() {

    companion object {
        /**
         * Intent extra keys. A launcher must put the URL and token under these names, or onCreate
         * finishes without showing anything.
         */
        const val EXTRA_URL       = "ad_url"
        const val EXTRA_TOKEN     = "ssv_token"
        const val EXTRA_MIN_SEC   = "min_watch_sec"
    }

    /**
     * Created with the activity. The only repository call here is adComplete, made once the
     * countdown ends.
     */
    private val repo = RewardsRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // `return finish()` ends onCreate early. finish() returns Unit, so the elvis branch exits
        // before any back callback or content is set.
        val adUrl      = intent.getStringExtra(EXTRA_URL)    ?: return finish()
        val ssvToken   = intent.getStringExtra(EXTRA_TOKEN)  ?: return finish()
        // Falls back to 15 when the extra is absent, which gives 15 one-second ticks. A value of 0
        // or below skips the loop and reports completion at once.
        val minSec     = intent.getIntExtra(EXTRA_MIN_SEC, 15)

        // Block back press during ad
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback stays enabled and is never removed, so back presses do nothing even
            // after the close button appears.
            override fun handleOnBackPressed() { /* do nothing */ }
        })

        setContent {
            // remember keeps both values across recompositions of this content. They decide which
            // overlay branch below is shown.
            var secondsLeft by remember { mutableIntStateOf(minSec) }
            var adComplete  by remember { mutableStateOf(false) }

            // Countdown
            LaunchedEffect(Unit) {
                // Each pass waits about a second and then decrements. For example, minSec 3 shows
                // 3s, 2s and 1s, and the loop ends after roughly three seconds.
                while (secondsLeft > 0) {
                    delay(1_000)
                    secondsLeft--
                }
                // Ad watched — report completion
                adComplete = true
                // The repository call runs off the main thread. The flag is set first, so the
                // close button can appear before the call returns.
                withContext(Dispatchers.IO) {
                    repo.adComplete(ssvToken)
                }
            }

            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {

                // Ad WebView fills entire screen
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.apply {
                                // JavaScript and DOM storage are turned on for the loaded page.
                                // The plain WebViewClient below keeps navigation inside this
                                // WebView instead of handing links to another app.
                                javaScriptEnabled   = true
                                domStorageEnabled   = true
                            }
                            webViewClient = WebViewClient()
                            loadUrl(adUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Top overlay — countdown or close button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(16.dp),
                    contentAlignment = Alignment.TopEnd
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Black.copy(alpha = 0.85f)
                    ) {
                        // Reads the completion flag, so setting it in the countdown recomposes
                        // this branch into the button.
                        if (adComplete) {
                            Button(
                                onClick  = { finish() },
                                shape    = RoundedCornerShape(20.dp),
                                colors   = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD936)),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                            ) {
                                Text("Close Ad", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        } else {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                horizontalArrangement  = Arrangement.spacedBy(6.dp),
                                verticalAlignment      = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier    = Modifier.size(14.dp),
                                    color       = Color(0xFFFFD936),
                                    strokeWidth = 2.dp
                                )
                                // Reads secondsLeft, so every decrement in the countdown updates
                                // this label.
                                Text(
                                    text       = "Close Ad in ${secondsLeft}s",
                                    color      = Color.White,
                                    fontSize   = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
