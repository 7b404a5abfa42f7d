/*
 * Confirms the add-department dialog by passing the current name and description state to
 * onConfirm.
 */
package com.raldetro.ui.screens

/**
 * Confirm button — add department névvel és opcionális leírással.
 */
internal class AddDepartmentConfirmAction(
    private val onConfirm: (String, String?) -> Unit,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val description: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // A blank name, such as "  ", sends nothing; a blank description is passed as null.
        if (name.value.isNotBlank()) {
            onConfirm(name.value, description.value.ifBlank { null })
        }
    }
}
