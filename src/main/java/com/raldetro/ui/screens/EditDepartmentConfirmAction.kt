/*
 * Confirms a department edit. A blank name does nothing, and a blank description is passed on as
 * null.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class EditDepartmentConfirmAction(
    private val onConfirm: (String, String?) -> Unit,
    private val name: MutableState<String>,
    private val description: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (name.value.isNotBlank()) {
            onConfirm(name.value, description.value.ifBlank { null })
        }
    }
}
