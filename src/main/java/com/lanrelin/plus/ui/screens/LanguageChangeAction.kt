/*
 * Zero-argument callback that calls onLanguageChange with the language code fixed at construction.
 */
package com.lanrelin.plus.ui.screens

class LanguageChangeAction(private val onLanguageChange: (String) -> Unit, private val code: String) : () -> Unit {
    override fun invoke() {
        onLanguageChange(code)
    }
}
