package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.viewmodel.MainViewModel

/** The top bar of the sports screens: back arrow, title and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SportsTopBar(
    viewModel: MainViewModel,
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) },
    actions: @Composable () -> Unit = {}
) {
    TopAppBar(
        title = title,
        navigationIcon = { IconButton(onClick = { viewModel.goBack() }) { backIcon() } },
        actions = { actions() },
        modifier = Modifier.fillMaxWidth()
    )
}

internal fun sportsTitle(text: String): @Composable () -> Unit = {
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
