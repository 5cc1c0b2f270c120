package com.lanrelin.plus.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lanrelin.plus.R
import com.lanrelin.plus.data.UserDataStore

/**
 * Every getter returns the same lambda instance on each call, because each private var is assigned
 * only once, when this object is initialized.
 */
@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter")
internal object ComposableSingletonsHomeScreen {
  //region Lambdas
  private var lambda1: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Settings",
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }

  private var lambda2: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss",
      modifier = Modifier.size(18.dp),
      tint = Color.Gray,
    )
  }

  private var lambda3: @Composable () -> Unit = {
    Icon(
      Icons.Default.Menu,
      "Menu",
      tint = purple.copy(alpha = 0.7F),
    )
  }

  private var lambda4: @Composable () -> Unit = {
    Icon(
      Icons.Default.Search,
      "Search",
      tint = MaterialTheme.colorScheme.onBackground,
    )
  }

  /**
   * The count is shown unformatted and uncapped, so 3 shows "3" and 120 shows "120".
   */
  private var lambda5: @Composable RowScope.() -> Unit = {
    Text(text = UserDataStore.unreadNotificationCount.toString())
  }

  // Badge is only shown while there are unread notifications
  private var lambda6: @Composable BoxScope.() -> Unit = {
    if (UserDataStore.unreadNotificationCount > 0) {
      // This check and the badge text both read unreadNotificationCount, so the badge appears and
      // updates together with its number.
      Badge(
        content = lambda5,
      )
    }
  }

  private var lambda7: @Composable BoxScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_cb_notification),
      contentDescription = "Notifications",
      modifier = Modifier.size(24.dp),
      tint = MaterialTheme.colorScheme.onBackground,
    )
  }

  /**
   * The badge from lambda6 is drawn over the 24.dp notification icon from lambda7.
   */
  private var lambda8: @Composable () -> Unit = {
    BadgedBox(
      badge = lambda6,
      content = lambda7,
    )
  }

  private var lambda9: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
  }

  /**
   * This 12.dp gap is identical to lambda9 but is a separate instance.
   */
  private var lambda10: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
  }

  /**
   * The receiver makes this usable only as AnimatedVisibility content, so the splash animates in
   * and out.
   */
  private var lambda11: @Composable AnimatedVisibilityScope.() -> Unit = {
    LanreLinSplashLoading()
  }

  private var lambda12: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = "Search",
      modifier = Modifier.size(20.dp),
      tint = Color.White,
    )
  }
  //endregion

  //region Total count: 12
  public fun getLambda1(): @Composable () -> Unit = lambda1

  public fun getLambda2(): @Composable () -> Unit = lambda2

  public fun getLambda3(): @Composable () -> Unit = lambda3

  public fun getLambda4(): @Composable () -> Unit = lambda4

  public fun getLambda5(): @Composable RowScope.() -> Unit = lambda5

  public fun getLambda6(): @Composable BoxScope.() -> Unit = lambda6

  public fun getLambda7(): @Composable BoxScope.() -> Unit = lambda7

  public fun getLambda8(): @Composable () -> Unit = lambda8

  public fun getLambda9(): @Composable LazyItemScope.() -> Unit = lambda9

  public fun getLambda10(): @Composable LazyItemScope.() -> Unit = lambda10

  public fun getLambda11(): @Composable AnimatedVisibilityScope.() -> Unit = lambda11

  public fun getLambda12(): @Composable () -> Unit = lambda12
  //endregion
}
