/*
 * Callable action for a picked suggestion: it copies that user's username into the input state and
 * replaces the suggestion list with an empty one.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.UserSuggestion

internal class SuggestionSelectAction(
    private val user: UserSuggestion,
    private val usernameInput: MutableState<String>,
    private val userSuggestions: MutableState<List<UserSuggestion>>
) : () -> Unit {
    override fun invoke() {
        usernameInput.value = user.username
        userSuggestions.value = emptyList()
    }
}
