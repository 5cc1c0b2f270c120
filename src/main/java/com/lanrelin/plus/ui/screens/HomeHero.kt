package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.ui.theme.CardBackground
import com.lanrelin.plus.viewmodel.HomeHeroItem

/** Home's hero: one page per hero title, its backdrop and logo (or its name); a tap plays it. */
@Composable
fun HomeHero(items: List<HomeHeroItem>, onOpen: (HomeHeroItem) -> Unit) {
    val pagerState = rememberPagerState(pageCount = { items.size })
    HorizontalPager(pagerState, Modifier.fillMaxWidth().height(240.dp)) { page ->
        val item = items[page]
        val isLoadingLogo = remember(item.watchlistKey) { mutableStateOf(true) }
        val logoUrl = remember(item.watchlistKey) { mutableStateOf("") }
        LaunchedEffect(item.watchlistKey) { loadHeroLogo(item, isLoadingLogo, logoUrl) }
        val (title, image) = when (item) {
            is HomeHeroItem.Tmdb -> item.movie.displayTitle to (item.movie.backdropPath ?: item.movie.posterPath)?.let { "https://image.tmdb.org/t/p/w780$it" }
            is HomeHeroItem.Anime -> item.show.title to item.show.image
        }
        Box(Modifier.fillMaxSize().background(CardBackground).clickable { onOpen(item) }) {
            AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xEE050508)))))
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                if (logoUrl.value.isNotBlank()) {
                    AsyncImage(
                        model = logoUrl.value,
                        contentDescription = title,
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                        modifier = Modifier.height(56.dp).fillMaxWidth(0.6f)
                    )
                } else if (!isLoadingLogo.value) {
                    Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Button(onClick = { onOpen(item) }, Modifier.padding(top = 8.dp)) { Text("Play") }
            }
        }
    }
}
