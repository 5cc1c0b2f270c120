/*
 * Lists the home screen's browsable sections, each with a display title, an isAnime flag and an
 * optional numeric genre id. The entries fall into curated, genre, country and industry groups.
 * Only the genre group sets genreId, and every other entry leaves it null. Every entry has isAnime
 * false, whether it passes false explicitly or takes the default.
 */
package com.lanrelin.plus.viewmodel

/**
 * Because isAnime defaults to false and genreId to null, an entry that passes only a title gets
 * both defaults.
 */
enum class HomeSection(
    val title: String,
    val isAnime: Boolean = false,
    val genreId: Int? = null
) {
    // Unified curated sections
    TRENDING_NOW("Trending Now", false),
    TRENDING_MOVIES("Trending Movies", false),
    TRENDING_TV("Trending TV Shows", false),
    TRENDING_ANIME("Trending Anime", false),
    RECENT_MOVIES("All Movies", false),
    RECENT_TV("All TV Shows", false),
    RECENT_ANIME("All Anime", false),
    TOP_MOVIES("Top Movies", false),
    TOP_TV("Top TV Shows", false),
    TOP_ANIME("Top Anime", false),
    /**
     * Genre entries pass genreId by name and take the isAnime default, so ACTION, for example,
     * ends up with title Action, isAnime false and genreId 28.
     */
    ACTION("Action", genreId = 28),
    CRIME("Crime", genreId = 80),
    ROMANCE("Romance", genreId = 10749),
    THRILLER("Thriller", genreId = 53),
    HORROR("Horror", genreId = 27),
    DRAMA("Drama", genreId = 18),
    ADVENTURE("Adventure", genreId = 12),
    SCIFI("Sci-Fi", genreId = 878),
    ANIMATION("Animation", genreId = 16),
    COMEDY("Comedy", genreId = 35),
    FANTASY("Fantasy", genreId = 14),
    MYSTERY("Mystery", genreId = 9648),
    FAMILY("Family", genreId = 10751),
    DOCUMENTARY("Documentary", genreId = 99),
    WAR("War", genreId = 10752),
    MUSIC("Music", genreId = 10402),
    UPCOMING("Upcoming", false),
    RECENTLY_ADDED("In Charts", false),
    TOP_RATED("Top Rated", false),
    MOST_POPULAR("Most Popular", false),
    MOST_WATCHED("Most Watched", false),
    MORE_TO_WATCH("More to Watch", false),
    SHORTS("Shorts", false),
    // Country-based sections
    CHINA("China", false),
    THAILAND("Thailand", false),
    USA("United States", false),
    KOREA("South Korea", false),
    JAPAN("Japan", false),
    INDIA("India", false),
    PHILIPPINES("Philippines", false),
    FRANCE("France", false),
    SPAIN("Spain", false),
    MEXICO("Mexico", false),
    UK("United Kingdom", false),
    GERMANY("Germany", false),
    ITALY("Italy", false),
    CANADA("Canada", false),
    BRAZIL("Brazil", false),
    TURKEY("Turkey", false),
    NIGERIA("Nigeria", false),
    INDONESIA("Indonesia", false),
    VIETNAM("Vietnam", false),
    // Industry-based sections
    HOLLYWOOD("Hollywood", false),
    BOLLYWOOD("Bollywood", false),
    NOLLYWOOD("Nollywood", false)
}
