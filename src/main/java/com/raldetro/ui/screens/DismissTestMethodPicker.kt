/*
 * Callback that hides the test-method picker by setting its shared visibility state to false.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissTestMethodPicker(
    private val showTestMethodPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTestMethodPicker.value = false
    }
}
