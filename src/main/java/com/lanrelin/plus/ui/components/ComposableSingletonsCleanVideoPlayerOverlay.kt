/*
 * Holds reusable composable lambdas for the video player overlay: white icons for its buttons,
 * label text for dialog buttons, and a pair of half-second step labels. Each is a top-level val,
 * so one lambda instance is created when the file's class initializes, and every caller that
 * passes it as a slot shares that instance. Lambdas with a RowScope receiver fit slots such as the
 * content of a Material3 Button. The rest fit plain () -> Unit slots, such as an icon button's
 * content or a text field label.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Back, playlist, shuffle and floating-player icons are drawn at 24.dp, while the lock, speed and
 * fullscreen icons below use 20.dp.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = Color.White)
}

internal val playlistIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.FormatListNumbered, contentDescription = "Playlist", modifier = Modifier.size(24.dp), tint = Color.White)
}

internal val shuffleIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Shuffle, contentDescription = "Shuffle", modifier = Modifier.size(24.dp), tint = Color.White)
}

/**
 * The long content description is what screen readers announce for this icon, not a short label.
 */
internal val pipIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.PictureInPicture,
        contentDescription = "Minimize to Floating Mini-Player",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

/**
 * Draws the open-lock glyph, while the description says "Lock".
 */
internal val lockIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.LockOpen, contentDescription = "Lock", modifier = Modifier.size(20.dp), tint = Color.White)
}

internal val speedIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Speed, contentDescription = "Speed", modifier = Modifier.size(20.dp), tint = Color.White)
}

internal val fullscreenIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CropFree, contentDescription = "Fullscreen", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * Has no receiver, so it fits a label-style slot rather than a button row.
 */
internal val subtitleFileNameText: @Composable () -> Unit = {
    Text("Subtitle File Name")
}

/**
 * Cancel is drawn in white at 70% opacity, while Save uses bold black text, so the two buttons
 * read differently.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.White.copy(alpha = 0.7f))
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save & Apply", color = Color.Black, fontWeight = FontWeight.Bold)
}

/**
 * A null contentDescription makes accessibility services skip the icon. With no size modifier,
 * Icon's default size applies.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White
    )
}

internal val closeIcon2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White
    )
}

internal val closeIcon3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White
    )
}

/**
 * The 4.dp Spacer separates the 16.dp plus icon from the 12.sp bold label inside the button's row.
 */
internal val importButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.Black
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Import",
        color = Color.Black,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val closeIcon4: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White
    )
}

/**
 * The escape gives a minus sign character rather than a hyphen. It matches the plus label below in
 * size, color and weight.
 */
internal val minusHalfSecondText: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u2212 0.5s",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val plusHalfSecondText: @Composable RowScope.() -> Unit = {
    Text(
        text = "+ 0.5s",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
