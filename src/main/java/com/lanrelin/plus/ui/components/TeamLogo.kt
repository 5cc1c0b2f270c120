/*
 * Shows a team's image in a circle by trying a list of image URLs one at a time, and draws a
 * colored badge with the team's code once every URL has failed. The URL list is rebuilt only when
 * the team, code or name slug changes, and a remembered index picks which URL to load. Each load
 * error moves the index forward, and the state change recomposes with the next URL. The index goes
 * back to zero when the team's logo, flag or code changes.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanrelin.plus.model.TeamDto
import kotlin.math.abs

@Composable
fun TeamLogo(
    team: TeamDto?,
    size: Dp = 36.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val primaryColor = MaterialTheme.colorScheme.primary
    
    // Reset the fallback position when the team's image sources change
    var fallbackIndex by remember(team?.logo, team?.flag, team?.code) { mutableIntStateOf(0) }

    // With no team, the code falls back to "P1" and the name to "Player".
    val rawCode = team?.displayCode ?: "P1"
    val teamName = team?.displayName ?: "Player"

    // Lowercases the name, turns every character outside a-z and 0-9 into a hyphen, then trims
    // hyphens from the ends, e.g. "Real Madrid C.F." becomes "real-madrid-c-f".
    val cleanSlug = remember(teamName) {
        teamName.lowercase()
            .replace(Regex("[^a-z0-9]"), "-")
            .trim('-')
    }

    // Image source candidates, tried in order
    val candidateUrls = remember(team, rawCode, cleanSlug) {
        val candidates = mutableListOf<String>()
        
        // 1. Team flag, or FlagCDN by three-letter code
        if (!team?.flag.isNullOrBlank()) {
            candidates.add(team!!.flag!!)
        } else if (rawCode.length == 3 && team?.code != null) {
            candidates.add("https://flagcdn.com/w160/${rawCode.lowercase()}.png")
        }

        // 2. Provided/Upstream Logo
        if (!team?.logo.isNullOrBlank()) {
            candidates.add(team!!.logo!!)
        }
        
        // 3. ESPN Soccer Logos
        val espnSlug = rawCode.lowercase()
        // A blank display code adds no URL here.
        if (espnSlug.isNotBlank()) {
            candidates.add("https://a.espncdn.com/i/teamlogos/soccer/500/$espnSlug.png")
        }

        // 4. Logo by team name slug
        if (cleanSlug.isNotBlank()) {
            candidates.add("https://football-logos.cc/logos/$cleanSlug.png")
        }

        // Removing duplicates, such as a flag equal to the logo, keeps a failed URL from being
        // tried twice.
        candidates.distinct()
    }

    // Once the index reaches the list size, this is null, which selects the badge below.
    val currentUrl = candidateUrls.getOrNull(fallbackIndex)
    
    // Palette for consistent team colors
    val teamColor = remember(teamName) {
        val palette = listOf(
            Color(0xFF1E1E2C), Color(0xFF222234), Color(0xFF1A1A28), 
            Color(0xFF252538), Color(0xFF1C1E2E), Color(0xFF181C2B)
        )
        // The name's hash picks one of six dark tones, so a given name keeps the same color on
        // every recomposition.
        palette[abs(teamName.hashCode()) % palette.size]
    }

    if (currentUrl != null && fallbackIndex < candidateUrls.size) {
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(currentUrl)
                .crossfade(true)
                .build(),
            contentDescription = teamName,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            onError = {
                if (fallbackIndex < candidateUrls.size) {
                    // Each increment is a state write, so the component recomposes and loads the
                    // next candidate.
                    fallbackIndex++
                }
            },
            contentScale = ContentScale.Fit
        )
    } else {
        // Graphical Fallback
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(teamColor)
                .border(1.dp, primaryColor.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The soccer icon appears only when both the name and the code match these generic
            // values. In every other case the badge shows up to the first three characters of the
            // code.
            val displayText = if (teamName == "Player" && rawCode == "P") {
                null // Show icon for generic players
            } else {
                rawCode.take(3)
            }
            
            if (displayText == null) {
                // The icon is half the logo size, e.g. 18dp for the default 36dp.
                Icon(
                    imageVector = Icons.Default.SportsSoccer,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = primaryColor
                )
            } else {
                Text(
                    text = displayText,
                    color = Color.White,
                    fontSize = (size.value * 0.35f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
