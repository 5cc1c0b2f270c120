/*
 * Holds two reusable composable lambdas for the news screen's top bar: a bold white 18sp title and
 * a white back-arrow icon.
 */
package com.lanrelin.plus.ui.news

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * As a top-level val, this lambda is created once and the same instance is passed on every use.
 */
internal val sportsNewsTitle: @Composable () -> Unit = {
    Text(
        text = "Sports News \uD83D\uDCF0",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The content description gives screen readers the label Back.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}
