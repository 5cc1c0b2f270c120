package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.R
import com.lanrelin.plus.data.ContentLogoResolver
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getMovieGenreNames
import java.util.Locale

// Hero banner: a backdrop, the title or logo, the year, rating and genres, the overview
// and the play and save buttons.
@Composable
fun OttHeroItem(
    movie: TmdbMovie,
    providerColor: Color,
    onClick: () -> Unit,
    onPlayClick: (TmdbMovie) -> Unit = {},
    onToggleSave: (String) -> Unit,
    isSaved: Boolean,
    isTv: Boolean = false
) {
    // A null or blank displayYear falls back to a fixed year, so the meta line never starts empty.
    val year = movie.displayYear?.takeIf { it.isNotBlank() } ?: "2026"

    // Locale.US keeps a dot as the decimal separator on every device locale, e.g. 8.456 gives
    // "8.5" and never "8,5".
    val rating = movie.voteAverage?.let { "%.1f".format(Locale.US, it) } ?: "7.3"

    val genresText = movie.getMovieGenreNames(3)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = "https://image.tmdb.org/t/p/w780" + movie.backdropPath,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // This scrim runs from transparent at 60px down to near-opaque black, keeping the white
        // text at the bottom readable over bright backdrops.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xEE050508)
                        ),
                        startY = 60f
                    )
                )
        )

        // The larger TV padding keeps the text clear of screen edges when viewed from a distance.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(if (isTv) 32.dp else 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keying on tmdbID resets both states when another movie is shown. Starting
            // isLoadingLogo at true means the first frame shows the placeholder rather than
            // flashing the title before the logo arrives.
            var ottLogoUrl by remember(movie.tmdbID) { mutableStateOf<String?>(null) }
            var isLoadingLogo by remember(movie.tmdbID) { mutableStateOf(true) }

            // This restarts when tmdbID changes and cancels the previous lookup, so a slow result
            // for an earlier movie never lands in this item. movie.isTv picks the content kind,
            // while the isTv parameter only chooses sizing.
            LaunchedEffect(movie.tmdbID) {
                isLoadingLogo = true
                ottLogoUrl = ContentLogoResolver.resolveLogo(
                    movie.tmdbID.toString(),
                    movie.isTv,
                    movie.externalIds?.imdbId
                )
                isLoadingLogo = false
            }

            // Logo when one is resolved and titles are hidden; a placeholder while it loads.
            if (!ottLogoUrl.isNullOrBlank() &&
                !UserDataStore.showContentTitles
            ) {
                AsyncImage(
                    model = ottLogoUrl,
                    contentDescription = movie.displayTitle,
                    modifier = Modifier
                        .height(if (isTv) 76.dp else 56.dp)
                        .fillMaxWidth(if (isTv) 0.70f else 0.65f)
                        .padding(vertical = 2.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit
                )
            } else if (!UserDataStore.showContentTitles && isLoadingLogo) {
                // This matches the logo height (76.dp on TV, 56.dp otherwise), so the rows below
                // don't jump once the logo loads.
                Spacer(modifier = Modifier.height(if (isTv) 76.dp else 56.dp))
            } else {
                Text(
                    text = movie.displayTitle,
                    color = Color.White,
                    fontSize = if (isTv) 32.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(4.dp))

            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(year)
                    }
                    append("   ")
                    withStyle(
                        SpanStyle(
                            color = providerColor,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(rating)
                    }
                    // The separator sits inside this check, so a movie with no genres gets no
                    // trailing spaces.
                    if (genresText.isNotBlank()) {
                        append("   ")
                        withStyle(
                            SpanStyle(
                                color = Color.White.copy(alpha = 0.72f),
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Light
                            )
                        ) {
                            append(genresText)
                        }
                    }
                },
                fontSize = if (isTv) 16.sp else 13.sp
            )

            // The spacer is inside the let, so a missing or blank overview leaves no extra gap.
            movie.overview?.takeIf { it.isNotBlank() }?.let { overview ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = overview,
                    color = Color.White.copy(alpha = 0.84f),
                    fontSize = if (isTv) 15.sp else 12.sp,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(0.92f),
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(if (isTv) 16.dp else 8.dp))

            // Only the save button follows the system theme. The play button always shows white
            // text on providerColor.
            val isDarkTheme = isSystemInDarkTheme()
            val buttonTextColor = if (isDarkTheme) Color.White else Color.Black
            Row(
                modifier = Modifier
                    .wrapContentWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = { onPlayClick(movie) },
                    modifier = Modifier.height(if (isTv) 52.dp else 40.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = providerColor,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = "Play",
                        fontSize = if (isTv) 16.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The label comes from the caller's isSaved. Tapping only reports the id as a
                // string and does not flip the label here.
                Button(
                    onClick = { onToggleSave(movie.tmdbID.toString()) },
                    modifier = Modifier.height(if (isTv) 52.dp else 40.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isDarkTheme) Color(0x992B2B36) else Color(0x22000000),
                        contentColor = buttonTextColor
                    ),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = if (isSaved) "Saved" else "My List",
                        color = buttonTextColor,
                        fontSize = if (isTv) 16.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The icon reflects the movie's own kind, while its size and offsets follow the isTv
        // layout flag.
        Icon(
            painter = painterResource(id = if (movie.isTv) R.drawable.ic_cb_tv_show else R.drawable.ic_cb_movie),
            contentDescription = if (movie.isTv) "TV Show" else "Movie",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = if (isTv) 48.dp else 16.dp, bottom = if (isTv) 28.dp else 24.dp)
                .size(if (isTv) 26.dp else 22.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )

    }
}
