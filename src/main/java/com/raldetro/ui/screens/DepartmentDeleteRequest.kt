/*
 * Shows the delete dialog by setting its flag true; the confirm and dismiss actions reset it.
 */
package com.raldetro.ui.screens

/**
 * Delete dialog kinyitása.
 */
internal class DepartmentDeleteRequest(
    private val showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showDeleteDialog.value = true
    }
}
