package com.lanrelin.plus.model

/** A title as a ContentCard shows it. */
data class Movie(val id: Int, val title: String, val posterPath: String?)
