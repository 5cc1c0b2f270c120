/*
 * Holds two composable lambdas: a bold white 18 sp title text and a white auto-mirrored back arrow
 * icon with a content description. Because they are vals of an object, each lambda instance is
 * created once and reused wherever it is passed.
 */
package com.lanrelin.plus.ui.videos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsVideosScreen {
  internal val titleLambda: @Composable () -> Unit = {
    Text(text = "Match Highlights & Videos", color = Color.White, fontWeight = FontWeight.Bold,
        fontSize = 18.sp)
  }

  internal val backIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back", tint = Color.White)
  }
}
