/*
 * Bundles every list a home screen could show into one immutable value: trending, recent and top
 * rows for movies, TV and anime, then genre, country and region rows and a final moreToWatch list.
 * Anime rows hold MegaPlayShow items, while all other rows hold TmdbMovie items.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

/**
 * As a private top-level class it is visible only inside this file. No field has a default, so
 * every list must be given, and since most are the same type, named arguments keep a list from
 * landing in the wrong row. The generated copy can replace one row and keep the others.
 */
private data class HomeContent(
    val trendingMovies: List<TmdbMovie>, val trendingTv: List<TmdbMovie>, val trendingAnime: List<MegaPlayShow>,
    val recentMovies: List<TmdbMovie>, val recentTv: List<TmdbMovie>, val recentAnime: List<MegaPlayShow>,
    val topMovies: List<TmdbMovie>, val topTv: List<TmdbMovie>, val topAnime: List<MegaPlayShow>, val trendingNow: List<TmdbMovie>,
    // Genres
    val action: List<TmdbMovie>, val crime: List<TmdbMovie>, val romance: List<TmdbMovie>, val thriller: List<TmdbMovie>,
    val horror: List<TmdbMovie>, val drama: List<TmdbMovie>, val adventure: List<TmdbMovie>, val scifi: List<TmdbMovie>,
    val animation: List<TmdbMovie>, val comedy: List<TmdbMovie>, val fantasy: List<TmdbMovie>, val mystery: List<TmdbMovie>,
    val family: List<TmdbMovie>, val documentary: List<TmdbMovie>, val war: List<TmdbMovie>, val music: List<TmdbMovie>,
    val shorts: List<TmdbMovie>,
    // Countries
    val china: List<TmdbMovie>, val thailand: List<TmdbMovie>, val usa: List<TmdbMovie>, val korea: List<TmdbMovie>,
    val japan: List<TmdbMovie>, val india: List<TmdbMovie>, val philippines: List<TmdbMovie>, val france: List<TmdbMovie>,
    val spain: List<TmdbMovie>, val mexico: List<TmdbMovie>, val uk: List<TmdbMovie>, val germany: List<TmdbMovie>,
    val italy: List<TmdbMovie>, val canada: List<TmdbMovie>, val brazil: List<TmdbMovie>, val turkey: List<TmdbMovie>,
    val nigeria: List<TmdbMovie>, val indonesia: List<TmdbMovie>, val vietnam: List<TmdbMovie>,
    // Regions
    val hollywood: List<TmdbMovie>, val bollywood: List<TmdbMovie>, val nollywood: List<TmdbMovie>,
    val moreToWatch: List<TmdbMovie>
)
