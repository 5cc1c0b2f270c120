/*
 * Renders one bookmark as a horizontal row: favicon on the left, title and URL stacked beside it,
 * and a bookmark button on the right. The favicon and the title fallback both come from the domain
 * argument, which the caller supplies separately from the item's URL. The button hands the item's
 * title and URL to UserDataStore.toggleBookmark, and the row keeps no state of its own.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.UserDataStore

/**
 * A single bookmark row showing the site favicon, the page title (or the domain when the
 * title is blank), the URL, and a bookmark toggle button.
 */
@Composable
internal fun ColumnScope.BookmarkRow(item: UserDataStore.BookmarkItem, domain: String) {
  // SpaceBetween pushes the button to the far end, and the 14dp padding applies inside the
  // full-width row.
  Row(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives this group whatever width the fixed 32dp button leaves, so long text is
    // ellipsized instead of crowding out the button.
    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
      AsyncImage(
          model = "https://$domain/favicon.ico",
          contentDescription = domain,
          modifier = Modifier.size(28.dp).clip(CircleShape).background(Color.DarkGray),
          error = rememberVectorPainter(Icons.Default.Public),
      )
      Spacer(modifier = Modifier.width(12.dp))
      Column {
        // A blank title falls back to the domain, so a title made only of spaces shows the domain.
        Text(
            text = item.title.ifBlank { domain },
            color = Color.White,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = item.url,
            color = Color(0xFF3B82F6),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // Calls the store directly rather than through a callback parameter, so the caller cannot
    // intercept the toggle.
    IconButton(
        onClick = { UserDataStore.toggleBookmark(item.title, item.url) },
        modifier = Modifier.size(32.dp),
    ) {
      Icon(
          imageVector = Icons.Default.Bookmark,
          contentDescription = "Bookmark",
          tint = Color(0xFF3B82F6),
      )
    }
  }
}
