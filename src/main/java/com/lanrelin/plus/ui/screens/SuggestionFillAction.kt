package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces the shared query state with [suggestion], cursor placed at the end. */
private class SuggestionFillAction(
    private val suggestion: String,
    private val inputQueryState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        // Collapsed selection at the end, so "kotlin" puts the cursor at 6 and typing continues
        // after it.
        val target = TextFieldValue(suggestion, selection = TextRange(suggestion.length))

        // Replacing the value, not mutating it, is what notifies readers of the state.
        inputQueryState.value = target
    }
}
