/*
 * Holds ready-built composable lambdas for the short drama detail screen: a back arrow, a white
 * share icon, a download button body and a tall spacer for lazy lists. Each lambda is stored once
 * as a val in this object, so every caller receives the same instance rather than a newly built
 * one.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrelin.plus.R

// Shared composable lambdas used by the short drama detail screen.
internal object ComposableSingletonsShortDramaDetailScreenKt {

    /**
     * The back arrow passes a null contentDescription, so unlike the share and download icons it
     * gives accessibility services no label of its own.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_cb_repost),
            contentDescription = "Share",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver means this lambda can only be passed where a row-style content slot is
     * expected. Inside that slot it places a 20 dp icon, a 6 dp gap and a bold 14 sp label, all in
     * white.
     */
    internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_cb_download),
            contentDescription = "Download",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            "Download",
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            color = Color.White
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be used only as a lazy list item, where it adds
     * 64 dp of empty height.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(64.dp))
    }
}
