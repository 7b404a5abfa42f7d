/*
 * Closes the reply editor by writing false into its shared visibility state.
 */
package com.raldetro.ui.screens

internal class HideReplyEditorAction(
    private val showReplyEditorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showReplyEditorState.value = false
    }
}
