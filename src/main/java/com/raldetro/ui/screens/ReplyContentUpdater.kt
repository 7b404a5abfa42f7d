/*
 * Stores each new reply text into shared state, replacing any previous value.
 */
package com.raldetro.ui.screens

internal class ReplyContentUpdater(
    private val replyContentState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(content: String) {
        replyContentState.value = content
    }
}
