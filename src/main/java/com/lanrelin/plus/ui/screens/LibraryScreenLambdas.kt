/*
 * Holds fixed composable lambdas as fields of one object, so each piece of slot content exists
 * once and the same instance can be reused wherever it is needed. Most are parameterless icon or
 * label slots. The RowScope ones fill row-content slots, and one LazyItemScope lambda draws a
 * loading row for a lazy list. None of them reads state, and Purple and CardBg come from elsewhere
 * in the package.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.ui.components.shimmerEffect

object LibraryScreenLambdas {
    /**
     * The icon is tinted Purple, and its string is the content description that accessibility
     * services read, unlike the null descriptions used further down.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, "Menu", tint = Purple)
    }

    internal val collaborationsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Group, "Collaborations", tint = Purple)
    }

    internal val folderSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, "Folder Settings", tint = Purple)
    }

    internal val newFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CreateNewFolder, "New Folder", tint = Purple)
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, "Search", tint = Purple)
    }

    // Skeleton placeholder row with shimmering poster and text blocks
    internal val loadingSkeletonRow: @Composable LazyItemScope.(Int) -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CardBg)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is a poster-shaped block, 60 by 80 dp. The receiver's Int index is never read,
            // so every placeholder row looks the same.
            Box(
                Modifier
                    .size(60.dp, 80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .shimmerEffect()
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column whatever width the row has left. In a 360 dp row, 8 dp
            // padding on each side leaves 344 dp, and subtracting 60 for the poster and 12 for the
            // spacer leaves 272 dp, which is enough for the 150 dp bar.
            Column(Modifier.weight(1f)) {
                // This is the longer bar, in the title position, 16 dp high.
                Box(
                    Modifier
                        .size(150.dp, 16.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .shimmerEffect()
                )
                Spacer(Modifier.height(8.dp))
                // This shorter 80 dp bar sits below the first, after the 8 dp spacer, so the two
                // bars take 36 dp of height against the 80 dp poster and are centred by the row's
                // vertical alignment.
                Box(
                    Modifier
                        .size(80.dp, 12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .shimmerEffect()
                )
            }
        }
    }

    /**
     * This is a smaller 18 dp delete icon with its own description, tinted red at 70 percent
     * alpha.
     */
    internal val deleteFolderIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            "Delete Folder",
            Modifier.size(18.dp),
            tint = Color.Red.copy(alpha = 0.7f)
        )
    }

    internal val createFolderTitle: @Composable () -> Unit = {
        Text("Create Custom Folder")
    }

    /**
     * The RowScope receiver means this content fills a row-shaped slot such as button content, so
     * only the label text is placed.
     */
    internal val createFolderLabel: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    internal val createFolderCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The icon, an 8 dp gap and the bold label are laid out left to right. The null description
     * marks the icon as decorative, leaving the label to be read.
     */
    internal val startCollaborationLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.GroupAdd, null)
        Spacer(Modifier.width(8.dp))
        Text("Start a new collaboration", fontWeight = FontWeight.Bold)
    }

    internal val shareWatchlistLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, null)
        Spacer(Modifier.width(8.dp))
        Text("Share my watchlist")
    }

    /**
     * The next four lambdas are identical 20 dp delete icons, each with a null description, so
     * accessibility services skip the icons themselves.
     */
    internal val removeItemIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.7f))
    }

    internal val removeItemIcon2: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.7f))
    }

    internal val removeItemIcon3: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.7f))
    }

    internal val removeItemIcon4: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(20.dp), tint = Color.Red.copy(alpha = 0.7f))
    }

    internal val acceptInviteLabel: @Composable RowScope.() -> Unit = {
        Text("Accept")
    }

    internal val declineInviteLabel: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    /**
     * Color(Long) reads the literal as ARGB, so the leading FF makes this label fully opaque,
     * unlike the 0.7 alpha of the delete icons.
     */
    internal val blockInviteLabel: @Composable RowScope.() -> Unit = {
        Text("Block", color = Color(0xFFE50914))
    }
}
