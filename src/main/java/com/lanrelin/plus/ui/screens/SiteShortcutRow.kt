/*
 * Draws one custom-shortcut chip: a favicon fetched with Coil, the display name, and a small
 * circular close button. Tapping the close button runs RemoveWebsiteAction, which removes the
 * domain from UserDataStore's custom websites; the row itself has no click handler.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Row for a custom website shortcut: favicon, name and a remove button.
 */
@Composable
internal fun SiteShortcutRow(
    siteDomain: String,
    cleanName: String,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = "https://${siteDomain.removePrefix("https://").removePrefix("http://")}/favicon.ico",
            contentDescription = siteDomain,
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape),
            error = rememberVectorPainter(Icons.Default.Public),
        )
        // Equal 6dp gaps separate the favicon, the name and the close button.
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = cleanName,
            color = Color.White,
            fontWeight = FontWeight.Medium,
            fontSize = 12.5.sp,
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The remove action is remembered with siteDomain as its key, so recompositions reuse one
        // instance and a new one is made only when the domain changes.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.15f))
                .clickable(onClick = remember(siteDomain) { RemoveWebsiteAction(siteDomain) }),
            contentAlignment = Alignment.Center,
        ) {
            // The 10dp icon sits centered in the 16dp translucent circle, and that circle is the
            // whole tap target.
            Icon(
                Icons.Default.Close,
                contentDescription = "Remove Shortcut",
                modifier = Modifier.size(10.dp),
                tint = Color.Gray,
            )
        }
    }
}
