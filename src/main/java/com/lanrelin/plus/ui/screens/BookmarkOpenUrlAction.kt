/*
 * Zero-argument callback that passes the bookmark's URL to the supplied open-URL handler when
 * invoked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserDataStore

internal class BookmarkOpenUrlAction(
    private val onOpenUrl: (String) -> Unit,
    private val item: UserDataStore.BookmarkItem
) : () -> Unit {
  override fun invoke() {
    onOpenUrl(item.url)
  }
}
