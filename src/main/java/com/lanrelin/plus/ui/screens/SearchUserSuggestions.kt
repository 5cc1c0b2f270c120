/*
 * Gets user suggestions for a typed prefix by handing the prefix to the repository's user search.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.UserSuggestion
import com.lanrelin.plus.repository.ShortDramaRepository

suspend fun searchUserSuggestions(shortDramaRepo: ShortDramaRepository, prefix: String): List<UserSuggestion> = shortDramaRepo.searchUsers(prefix)
