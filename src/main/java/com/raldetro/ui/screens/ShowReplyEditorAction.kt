/*
 * No-argument callback that opens the reply editor by setting the shared flag to true.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowReplyEditorAction(
    private val showReplyEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReplyEditor.value = true
    }
}
