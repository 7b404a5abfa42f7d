/*
 * Runs onDelete, then hides the delete dialog; the flag is cleared only after onDelete returns.
 */
package com.raldetro.ui.screens

/**
 * Delete dialog confirm.
 */
internal class DepartmentDeleteConfirm(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        onDelete()
        showDeleteDialog.value = false
    }
}
