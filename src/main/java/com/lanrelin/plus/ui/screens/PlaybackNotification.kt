package com.lanrelin.plus.ui.screens

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager
import com.lanrelin.plus.R

/** The Clean HD and IMDb players' media notification, described by their adapter (title, season and episode). */
@OptIn(UnstableApi::class)
internal fun playbackNotificationManager(context: Context, player: Player, adapter: PlayerNotificationManager.MediaDescriptionAdapter): PlayerNotificationManager =
    PlayerNotificationManager.Builder(context, 4101, "lanrelin_playback")
        .setChannelNameResourceId(R.string.app_name)
        .setMediaDescriptionAdapter(adapter)
        .build()
        .apply { setPlayer(player) }
