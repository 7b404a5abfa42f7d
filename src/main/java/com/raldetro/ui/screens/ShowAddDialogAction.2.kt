package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

private class ShowAddDialogAction(
    private val showAddDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This only ever sets the flag to true; it never clears it.
        showAddDialog.value = true
    }
}
