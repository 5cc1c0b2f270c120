/*
 * Keeps the icons, the search placeholder text and a section header for the short drama home
 * screen, each as a single shared composable lambda. The menu icon takes its tint from the theme's
 * primary color, so it follows the active color scheme, while the other icons stay white.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.ui.components.ShortDramaSectionHeader

// Shared composable lambdas used by the short drama home screen.
internal object ComposableSingletonsShortDramaHomeScreenKt {

    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Menu, "Menu",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The search, back and clear icons each carry a content description. They are tinted plain
     * white whatever the theme is.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search, "Search",
            tint = Color.White
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack, "Back",
            tint = Color.White
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search dramas...", color = Color.Gray)
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, "Clear",
            tint = Color.White
        )
    }

    /**
     * The title goes through LanguageManager.tr each time this item composes, so it shows whatever
     * text that call returns at that moment. The header color is read from the current theme's
     * primary.
     */
    internal val moreToWatchHeader: @Composable LazyItemScope.() -> Unit = {
        ShortDramaSectionHeader(LanguageManager.tr("More to Watch"), MaterialTheme.colorScheme.primary)
    }
}
