package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces the shared query state with [historyItem], cursor placed at the end. */
internal class HistoryFillAction(
    private val historyItem: String,
    private val inputQueryState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        // Collapsed selection at the item's length puts the cursor after the last character.
        val target = TextFieldValue(historyItem, selection = TextRange(historyItem.length))

        inputQueryState.value = target
    }
}
