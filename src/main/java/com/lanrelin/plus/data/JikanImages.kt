/*
 * Image block of an anime entry, holding only its JPG variant.
 */
package com.lanrelin.plus.data

data class JikanImages(val jpg: JikanJpg)
