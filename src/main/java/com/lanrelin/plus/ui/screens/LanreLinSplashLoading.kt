/*
 * Shows a stateless full-screen column with the name text above an indeterminate spinner, both
 * centred horizontally and vertically. It takes no inputs, so the caller alone decides when it
 * appears and when it is replaced.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Full-screen loading state: the app's name over a spinner. */
@Composable
fun LanreLinSplashLoading() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("LanreLin+", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        CircularProgressIndicator(color = purple)
    }
}
