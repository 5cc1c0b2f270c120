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
  private var settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Settings",
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }

  private var dismissIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss",
      modifier = Modifier.size(18.dp),
      tint = Color.Gray,
    )
  }

  private var menuIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Menu,
      "Menu",
      tint = purple.copy(alpha = 0.7F),
    )
  }

  private var searchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Search,
      "Search",
      tint = MaterialTheme.colorScheme.onBackground,
    )
  }

  /**
   * The count is shown unformatted and uncapped, so 3 shows "3" and 120 shows "120".
   */
  private var unreadCountText: @Composable RowScope.() -> Unit = {
    Text(text = UserDataStore.unreadNotificationCount.toString())
  }

  // Badge is only shown while there are unread notifications
  private var unreadBadge: @Composable BoxScope.() -> Unit = {
    if (UserDataStore.unreadNotificationCount > 0) {
      // This check and the badge text both read unreadNotificationCount, so the badge appears and
      // updates together with its number.
      Badge(
        content = unreadCountText,
      )
    }
  }

  private var notificationIcon: @Composable BoxScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_cb_notification),
      contentDescription = "Notifications",
      modifier = Modifier.size(24.dp),
      tint = MaterialTheme.colorScheme.onBackground,
    )
  }

  /**
   * unreadBadge is drawn over the 24.dp notificationIcon.
   */
  private var badgedNotificationIcon: @Composable () -> Unit = {
    BadgedBox(
      badge = unreadBadge,
      content = notificationIcon,
    )
  }

  private var itemGap: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
  }

  /**
   * This 12.dp gap is identical to itemGap but is a separate instance.
   */
  private var secondItemGap: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
  }

  /**
   * The receiver makes this usable only as AnimatedVisibility content, so the splash animates in
   * and out.
   */
  private var splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    LanreLinSplashLoading()
  }

  private var whiteSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = "Search",
      modifier = Modifier.size(20.dp),
      tint = Color.White,
    )
  }
  //endregion

  //region Total count: 12
  public fun getSettingsIcon(): @Composable () -> Unit = settingsIcon

  public fun getDismissIcon(): @Composable () -> Unit = dismissIcon

  public fun getMenuIcon(): @Composable () -> Unit = menuIcon

  public fun getSearchIcon(): @Composable () -> Unit = searchIcon

  public fun getUnreadCountText(): @Composable RowScope.() -> Unit = unreadCountText

  public fun getUnreadBadge(): @Composable BoxScope.() -> Unit = unreadBadge

  public fun getNotificationIcon(): @Composable BoxScope.() -> Unit = notificationIcon

  public fun getBadgedNotificationIcon(): @Composable () -> Unit = badgedNotificationIcon

  public fun getItemGap(): @Composable LazyItemScope.() -> Unit = itemGap

  public fun getSecondItemGap(): @Composable LazyItemScope.() -> Unit = secondItemGap

  public fun getSplashContent(): @Composable AnimatedVisibilityScope.() -> Unit = splashContent

  public fun getWhiteSearchIcon(): @Composable () -> Unit = whiteSearchIcon
  //endregion
}
