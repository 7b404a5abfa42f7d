package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Setting the flag to true opens the add dialog.
 */
@JvmInline
internal value class ShowAddDialogAction(private val showAddDialog: MutableState<Boolean>) : (() -> Unit) {
    override operator fun invoke() {
        showAddDialog.value = true
    }

}
