/*
 * Draws a small check badge on a Compose Canvas and, when tapped, shows a dialog about the premium
 * badge. BadgeIcon fills its outline with a color parsed from the badge data. It decides whether
 * the icon is tappable and either calls the caller's handler or opens PremiumBadgeInfoDialog. That
 * dialog reads premium and admin state from FeatureGate and UserDataStore. For entitled users it
 * offers a color picker whose choice is saved locally and then sent to the server. Everyone else
 * gets a purchase button that goes through login or opens a checkout page in a Custom Tab, with a
 * plain browser intent if that fails.
 */
package com.lanrelin.plus.ui.components

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A non-null onClick replaces the built-in dialog completely. onLoginClick is only passed on to
 * PremiumBadgeInfoDialog and is never called here.
 */
@Composable
fun BadgeIcon(
    badge: Badge,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLoginClick: (() -> Unit)? = null
) {
    // Because of remember, the flag survives recomposition, but it resets to false when this icon
    // leaves the composition.
    var showPremiumInfoDialog by remember { mutableStateOf(false) }

    // The dialog is composed next to the Box, not inside it, so it shows as long as the flag is
    // true. Dismissing the dialog clears the flag.
    if (showPremiumInfoDialog) {
        PremiumBadgeInfoDialog(
            onDismiss = { showPremiumInfoDialog = false },
            onLoginClick = onLoginClick
        )
    }

    // Keyed on badge.color, so parsing runs again only when that string changes. An unparseable
    // value such as "green-ish" throws, and the catch swaps in the fixed fallback color instead of
    // crashing the composition.
    val badgeColor = remember(badge.color) {
        try {
            Color(android.graphics.Color.parseColor(badge.color))
        } catch (e: Exception) {
            Color(0xFF0866FF)
        }
    }

    // The badge is tappable if any one of these four checks passes. For example, a badge with
    // onClick null and icon "verified" is tappable and opens the info dialog. A name like
    // "verified seller" also matches because the check ignores case.
    val isClickableBadge = onClick != null ||
        badge.displayId == "999999" ||
        badge.icon == "verified" ||
        badge.name.contains("Verified", ignoreCase = true)

    // The 16dp size is chained after the caller's modifier, so it overrides any size the caller
    // set earlier in that chain.
    Box(
        modifier = modifier
            .size(16.dp)
            .then(
                if (isClickableBadge) {
                    // When onClick is set, this icon never opens the info dialog.
                    Modifier.clickable {
                        if (onClick != null) onClick() else showPremiumInfoDialog = true
                    }
                } else {
                    // An empty Modifier leaves the chain unchanged for badges that are not
                    // tappable.
                    Modifier
                }
            )
            .semantics(mergeDescendants = false) {
                // Screen readers announce the badge name. With mergeDescendants false, these
                // semantics are not merged with the node's children.
                contentDescription = badge.name
            },
        contentAlignment = Alignment.Center
    ) {
        // The Canvas fills the square 16dp Box, so its width equals its height.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // All path coordinates are written for a 24-unit square and mapped to pixels by this
            // factor. For example, at 32px wide the scale is 32/24 ≈ 1.333, so 12.0 maps to 16px,
            // the horizontal center.
            val scale = size.width / 24f

            // This helper takes a coordinate in 24-unit space and returns pixels, and every point
            // of both paths goes through it.
            fun scaled(v: Float) = v * scale

            // The outline starts at (22.3, 12) and runs a chain of cubic segments back to the same
            // point. The curves above and below y = 12 mirror each other: 12.379 on the first
            // segment pairs with 11.621 on the last.
            val badgePath = Path().apply {
                moveTo(scaled(22.3f), scaled(12.0f))
                cubicTo(scaled(22.3f), scaled(12.379f), scaled(22.023f), scaled(12.799f), scaled(21.734f), scaled(13.138f))
                cubicTo(scaled(21.444f), scaled(13.476f), scaled(20.885f), scaled(13.746f), scaled(20.563f), scaled(14.029f))
                cubicTo(scaled(20.24f), scaled(14.313f), scaled(19.916f), scaled(14.519f), scaled(19.799f), scaled(14.839f))
                cubicTo(scaled(19.683f), scaled(15.159f), scaled(19.799f), scaled(15.525f), scaled(19.864f), scaled(15.949f))
                cubicTo(scaled(19.929f), scaled(16.374f), scaled(20.183f), scaled(16.94f), scaled(20.188f), scaled(17.385f))
                cubicTo(scaled(20.192f), scaled(17.83f), scaled(20.134f), scaled(18.33f), scaled(19.89f), scaled(18.621f))
                cubicTo(scaled(19.646f), scaled(18.911f), scaled(19.164f), scaled(19.055f), scaled(18.725f), scaled(19.128f))
                cubicTo(scaled(18.286f), scaled(19.201f), scaled(17.684f), scaled(19.049f), scaled(17.255f), scaled(19.059f))
                cubicTo(scaled(16.826f), scaled(19.069f), scaled(16.445f), scaled(19.018f), scaled(16.15f), scaled(19.188f))
                cubicTo(scaled(15.855f), scaled(19.358f), scaled(15.709f), scaled(19.714f), scaled(15.486f), scaled(20.08f))
                cubicTo(scaled(15.262f), scaled(20.447f), scaled(15.093f), scaled(21.044f), scaled(14.811f), scaled(21.388f))
                cubicTo(scaled(14.528f), scaled(21.732f), scaled(14.162f), scaled(22.078f), scaled(13.789f), scaled(22.144f))
                cubicTo(scaled(13.415f), scaled(22.209f), scaled(12.953f), scaled(22.01f), scaled(12.57f), scaled(21.783f))
                cubicTo(scaled(12.186f), scaled(21.557f), scaled(11.824f), scaled(21.053f), scaled(11.488f), scaled(20.785f))
                cubicTo(scaled(11.153f), scaled(20.517f), scaled(10.894f), scaled(20.233f), scaled(10.559f), scaled(20.174f))
                cubicTo(scaled(10.223f), scaled(20.115f), scaled(9.883f), scaled(20.293f), scaled(9.476f), scaled(20.43f))
                cubicTo(scaled(9.069f), scaled(20.568f), scaled(8.556f), scaled(20.917f), scaled(8.118f), scaled(20.999f))
                cubicTo(scaled(7.681f), scaled(21.08f), scaled(7.178f), scaled(21.11f), scaled(6.85f), scaled(20.92f))
                cubicTo(scaled(6.522f), scaled(20.73f), scaled(6.296f), scaled(20.281f), scaled(6.148f), scaled(19.861f))
                cubicTo(scaled(6.0f), scaled(19.441f), scaled(6.045f), scaled(18.822f), scaled(5.961f), scaled(18.401f))
                cubicTo(scaled(5.877f), scaled(17.98f), scaled(5.861f), scaled(17.596f), scaled(5.642f), scaled(17.335f))
                cubicTo(scaled(5.423f), scaled(17.074f), scaled(5.048f), scaled(16.992f), scaled(4.648f), scaled(16.836f))
                cubicTo(scaled(4.248f), scaled(16.68f), scaled(3.63f), scaled(16.617f), scaled(3.242f), scaled(16.398f))
                cubicTo(scaled(2.855f), scaled(16.179f), scaled(2.451f), scaled(15.879f), scaled(2.321f), scaled(15.523f))
                cubicTo(scaled(2.191f), scaled(15.166f), scaled(2.308f), scaled(14.677f), scaled(2.464f), scaled(14.26f))
                cubicTo(scaled(2.621f), scaled(13.843f), scaled(3.054f), scaled(13.398f), scaled(3.26f), scaled(13.022f))
                cubicTo(scaled(3.465f), scaled(12.645f), scaled(3.7f), scaled(12.341f), scaled(3.7f), scaled(12.0f))
                cubicTo(scaled(3.7f), scaled(11.659f), scaled(3.465f), scaled(11.355f), scaled(3.26f), scaled(10.978f))
                cubicTo(scaled(3.054f), scaled(10.602f), scaled(2.621f), scaled(10.157f), scaled(2.464f), scaled(9.74f))
                cubicTo(scaled(2.308f), scaled(9.323f), scaled(2.191f), scaled(8.834f), scaled(2.321f), scaled(8.477f))
                cubicTo(scaled(2.451f), scaled(8.121f), scaled(2.855f), scaled(7.821f), scaled(3.242f), scaled(7.602f))
                cubicTo(scaled(3.63f), scaled(7.383f), scaled(4.248f), scaled(7.32f), scaled(4.648f), scaled(7.164f))
                cubicTo(scaled(5.048f), scaled(7.008f), scaled(5.423f), scaled(6.926f), scaled(5.642f), scaled(6.665f))
                cubicTo(scaled(5.861f), scaled(6.404f), scaled(5.877f), scaled(6.02f), scaled(5.961f), scaled(5.599f))
                cubicTo(scaled(6.045f), scaled(5.178f), scaled(6.0f), scaled(4.559f), scaled(6.148f), scaled(4.139f))
                cubicTo(scaled(6.296f), scaled(3.719f), scaled(6.522f), scaled(3.27f), scaled(6.85f), scaled(3.08f))
                cubicTo(scaled(7.178f), scaled(2.89f), scaled(7.681f), scaled(2.92f), scaled(8.118f), scaled(3.001f))
                cubicTo(scaled(8.556f), scaled(3.083f), scaled(9.069f), scaled(3.432f), scaled(9.476f), scaled(3.57f))
                cubicTo(scaled(9.883f), scaled(3.707f), scaled(10.223f), scaled(3.885f), scaled(10.559f), scaled(3.826f))
                cubicTo(scaled(10.894f), scaled(3.767f), scaled(11.153f), scaled(3.483f), scaled(11.488f), scaled(3.215f))
                cubicTo(scaled(11.824f), scaled(2.947f), scaled(12.186f), scaled(2.443f), scaled(12.57f), scaled(2.217f))
                cubicTo(scaled(12.953f), scaled(1.99f), scaled(13.415f), scaled(1.791f), scaled(13.789f), scaled(1.856f))
                cubicTo(scaled(14.162f), scaled(1.922f), scaled(14.528f), scaled(2.268f), scaled(14.811f), scaled(2.612f))
                cubicTo(scaled(15.093f), scaled(2.956f), scaled(15.262f), scaled(3.553f), scaled(15.486f), scaled(3.92f))
                cubicTo(scaled(15.709f), scaled(4.286f), scaled(15.855f), scaled(4.642f), scaled(16.15f), scaled(4.812f))
                cubicTo(scaled(16.445f), scaled(4.982f), scaled(16.826f), scaled(4.931f), scaled(17.255f), scaled(4.941f))
                cubicTo(scaled(17.684f), scaled(4.951f), scaled(18.286f), scaled(4.799f), scaled(18.725f), scaled(4.872f))
                cubicTo(scaled(19.164f), scaled(4.945f), scaled(19.646f), scaled(5.089f), scaled(19.89f), scaled(5.379f))
                cubicTo(scaled(20.134f), scaled(5.67f), scaled(20.192f), scaled(6.17f), scaled(20.188f), scaled(6.615f))
                cubicTo(scaled(20.183f), scaled(7.06f), scaled(19.929f), scaled(7.626f), scaled(19.864f), scaled(8.051f))
                cubicTo(scaled(19.799f), scaled(8.475f), scaled(19.683f), scaled(8.841f), scaled(19.799f), scaled(9.161f))
                cubicTo(scaled(19.916f), scaled(9.481f), scaled(20.24f), scaled(9.687f), scaled(20.563f), scaled(9.971f))
                cubicTo(scaled(20.885f), scaled(10.254f), scaled(21.444f), scaled(10.524f), scaled(21.734f), scaled(10.862f))
                cubicTo(scaled(22.023f), scaled(11.201f), scaled(22.3f), scaled(11.621f), scaled(22.3f), scaled(12.0f))
                // Closing the contour gives a filled shape with no gap between the last curve and
                // the start point.
                close()
            }
            // The outline is drawn first so the check painted next sits on top of it.
            drawPath(badgePath, color = badgeColor)

            // The check is a closed six-point polygon in the same 24-unit space. Its short arm
            // runs from (7.2, 12.6) to the tip at (10.2, 15.6), and its long arm rises to (15.8,
            // 10.0).
            val checkPath = Path().apply {
                moveTo(scaled(10.2f), scaled(15.6f))
                lineTo(scaled(7.2f), scaled(12.6f))
                lineTo(scaled(8.4f), scaled(11.4f))
                lineTo(scaled(10.2f), scaled(13.2f))
                lineTo(scaled(14.6f), scaled(8.8f))
                lineTo(scaled(15.8f), scaled(10.0f))
                close()
            }
            // The check is always white, whatever color the badge outline uses.
            drawPath(checkPath, color = Color.White)
        }
    }
}

/**
 * Shows the badge explanation. The confirm button depends on entitlement: a color picker for
 * premium or admin users, and a purchase flow for everyone else.
 */
@Composable
fun PremiumBadgeInfoDialog(
    onDismiss: () -> Unit,
    onLoginClick: (() -> Unit)? = null
) {
    // This context is used to start activities, launch the Custom Tab and construct
    // SessionManager.
    val context = LocalContext.current

    // This flag is separate from the AlertDialog, so the picker can open on top of the info
    // dialog.
    var showColorPicker by remember { mutableStateOf(false) }

    // The flows are collected with lifecycle awareness, and each new value triggers a
    // recomposition that can swap the confirm button.
    val isPremium by FeatureGate.isPremium.collectAsStateWithLifecycle()
    val isAdmin by FeatureGate.isAdmin.collectAsStateWithLifecycle()
    // Any one of the three sources is enough to show the color-change button instead of the price.
    val isCurrentUserPremium = isPremium || isAdmin || UserDataStore.hasPremiumAccess

    if (showColorPicker) {
        // The stored color is read on every recomposition, so the picker starts from the latest
        // saved value.
        val currentColor = UserDataStore.verificationColor
        // The steps run in order: hide the picker, store and save the color locally, send it to
        // the server in the background, then close the info dialog. The local value is changed
        // whatever happens to the network call.
        VerificationBadgeColorDialog(
            currentColor = currentColor,
            onColorSelected = { newColor ->
                showColorPicker = false
                UserDataStore.verificationColor = newColor
                UserDataStore.saveSettings()
                CoroutineScope(Dispatchers.IO).launch {
                    // The call runs on a new scope on Dispatchers.IO that is not tied to this
                    // composition, so it keeps running after the dialog closes. Its result is not
                    // used here.
                    com.lanrelin.plus.data.ApiClient.setBadgeColor(newColor)
                }
                onDismiss()
            },
            onDismiss = { showColorPicker = false }
        )
    }

    // Tapping outside the dialog or pressing back calls onDismiss directly.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("¿Qué es la insígnia?") },
        text = {
            Text(
                "Esta insígnia verde indica que este usuario es un Beto premium y verificado, " +
                "pagaste tu derecho alta en la plataforma justamente para tener privilegios sobre " +
                "usuarios normales.\n\nAdemas desde el apartado de \"Ajustes\" puedes cambiar el color de esta misma."
            )
        },
        confirmButton = {
            if (isCurrentUserPremium) {
                // This button only opens the picker. The info dialog closes later, after a color
                // is chosen.
                Button(
                    onClick = { showColorPicker = true },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) { Text("Cambiar color de insígnia", maxLines = 1) }
            } else {
                // The info dialog is dismissed before any navigation, so it is already closing
                // when login or checkout starts.
                Button(
                    onClick = {
                        onDismiss()
                        // Redirect to checkout, logging in first if needed
                        if (!UserDataStore.isLoggedIn) {
                            // The flag is set before login begins, so it is already in place by
                            // the time the login flow runs.
                            com.lanrelin.plus.data.SessionManager.redirectToCheckoutAfterLogin = true
                            if (onLoginClick != null) {
                                // A login handler supplied by the caller takes priority over
                                // restarting MainActivity.
                                onLoginClick()
                            } else {
                                // Fallback: reopen MainActivity
                                val intent = Intent(context, com.lanrelin.plus.MainActivity::class.java)
                                // NEW_TASK is needed because the context may not be an Activity.
                                // CLEAR_TOP brings an existing MainActivity to the front and
                                // removes the activities above it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                context.startActivity(intent)
                            }
                        } else {
                            // The token comes from the in-memory ApiClient value first, then from
                            // stored session data. If both are null, the empty string is used and
                            // the URL is still built.
                            val token = com.lanrelin.plus.data.ApiClient.token
                                ?: com.lanrelin.plus.data.SessionManager(context).getToken()
                                ?: ""
                            // The token is placed into the query string as it is, without URL
                            // encoding.
                            val checkoutUrl = com.lanrelin.plus.data.stubUrl("https://www.app.example/s/payment/pay.php?token=$token")
                            // The Custom Tab is tried first. Any exception it throws falls back to
                            // a generic ACTION_VIEW intent for the same URL.
                            try {
                                val customTabsIntent = CustomTabsIntent.Builder().build()
                                customTabsIntent.launchUrl(context, Uri.parse(checkoutUrl))
                            } catch (e: Exception) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                                context.startActivity(intent)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) { Text("$7/mes", maxLines = 1) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        containerColor = Color(0xFF161622)
    )
}
