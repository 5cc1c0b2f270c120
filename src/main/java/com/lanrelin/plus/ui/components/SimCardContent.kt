/*
 * Renders the body of a movie or TV card: a 124 dp rounded poster, an optional year/season badge
 * in its bottom-right corner, a one-line bold title, and up to three genre chips. The caller
 * supplies the poster URL, year, season count and accent colour; only the title and genres come
 * from the movie object. The badge text is built by YearAndSeasonsLabel, and getGenreNames
 * resolves genre names for the chips.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.R

// ─────────────────────────────────────────────────────────────────────────────
//  Scene 2-B–E  ·  Kart içeriği: afiş + bilgi şeridi
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SimCardContent(
    simMovie        : com.lanrelin.plus.data.TmdbMovie,
    impPosterUrl    : String,
    impYear         : String,
    isTvContent     : Boolean,
    impSeasonsCount : Int?,
    themeColor      : androidx.compose.ui.graphics.Color
) {
    Column(modifier = Modifier) {

        // ── Scene 2-B: Afiş alanı ────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(124.dp)
                .clip(RoundedCornerShape(10.dp))
        ) {
            // Loads the URL asynchronously and cropped to fill the clipped box, so any aspect
            // ratio fills the full width. The drawable resource is shown if loading fails.
            AsyncImage(
                model              = impPosterUrl,
                contentDescription = simMovie.displayTitle,
                modifier           = Modifier.fillMaxSize(),
                error              = painterResource(R.drawable.ic_nav_home),
                contentScale       = ContentScale.Crop
            )
            // Sağ alt köşe etiketi: yıl veya sezon sayısı
            if (impYear.isNotEmpty() || (isTvContent && impSeasonsCount != null && impSeasonsCount > 0)) {
                // The condition matches the rules YearAndSeasonsLabel uses to build its text, so
                // the dark badge is drawn only when the label will have content. For example, an
                // empty year on a TV show with 0 seasons shows no badge. The 10 dp bottom-end
                // corner matches the poster's clip radius.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(topStart = 6.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 0.dp),
                    color = Color.Black.copy(alpha = 0.7f)
                ) {
                    // The raw values are passed through, and the label decides again which parts
                    // to show.
                    YearAndSeasonsLabel(
                        year = impYear,
                        themeColor = themeColor,
                        isTvContent = isTvContent,
                        impSeasonsCount = impSeasonsCount
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // ── Scene 2-C: Başlık ────────────────────────────────────────────────
        Text(
            text       = simMovie.displayTitle,
            color      = Color.White,
            fontSize   = 13.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(4.dp))

        // ── Scene 2-D: Tür etiketleri ────────────────────────────────────────
        Row(
            modifier             = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment   = Alignment.CenterVertically
        ) {
            // At most three chips are shown, even if there are more genres. When the details'
            // genres list is non-null but empty, no chips appear, because getGenreNames falls back
            // to genre ids only when that list is null. Ids with no matching HomeSection entry are
            // dropped.
            getGenreNames(simMovie).take(3).forEach { genre ->
                Box(
                    modifier = Modifier
                        .border(0.5.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text       = genre,
                        color      = Color.White.copy(alpha = 0.85f),
                        fontSize   = 9.5.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            }
        }
    }
}

/** The poster's corner label: the year, and for TV the season count when there is one. */
@Composable
private fun YearAndSeasonsLabel(year: String, themeColor: Color, isTvContent: Boolean, impSeasonsCount: Int?) {
    // Season text appears only for TV with a positive count: 1 gives "1 Season" and 3 gives "3
    // Seasons". A null, zero or negative count, or non-TV content, gives null.
    val seasons = impSeasonsCount?.takeIf { isTvContent && it > 0 }?.let { "$it Season${if (it == 1) "" else "s"}" }
    // Empty parts are filtered out before joining. Year "2019" with 3 seasons gives "2019 · 3
    // Seasons". An empty year gives just "3 Seasons", and a movie gives just the year.
    Text(
        text = listOfNotNull(year.ifEmpty { null }, seasons).joinToString(" · "),
        color = themeColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/** Genre names from the details' genres, or from the list's genre ids. */
private fun getGenreNames(movie: com.lanrelin.plus.data.TmdbMovie): List<String> =
    movie.genres?.map { it.name } ?: movie.genreIds.orEmpty().mapNotNull { id ->
        com.lanrelin.plus.viewmodel.HomeSection.entries.firstOrNull { it.genreId == id }?.title
    }
