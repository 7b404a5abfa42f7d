/*
 * Hides the delete dialog by clearing its flag, without calling any delete callback.
 */
package com.raldetro.ui.screens

/**
 * Delete dialog cancel.
 */
internal class DepartmentDeleteDismiss(
    private val showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showDeleteDialog.value = false
    }
}
