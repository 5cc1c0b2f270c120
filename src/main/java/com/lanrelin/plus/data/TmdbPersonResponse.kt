/*
 * One page of search/person results, as TmdbApi.searchPeople returns it.
 */
package com.lanrelin.plus.data

data class TmdbPersonResponse(
    val results: List<TmdbPerson> = emptyList()
)
