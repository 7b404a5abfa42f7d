package com.raldetro.ui.screens

/**
 * Confirm button — add department névvel és opcionális leírással.
 */
internal class AddDepartmentConfirmAction(
    private val onConfirm: (String, String?) -> Unit,
    private val nameDelegate: androidx.compose.runtime.MutableState<String>,
    private val descriptionDelegate: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // A blank name makes confirm do nothing.
        if (nameDelegate.value.isNotBlank()) {
            val name = nameDelegate.value
            val description = descriptionDelegate.value
            // A blank description goes out as null, e.g. "  " → null; the name is passed
            // untrimmed.
            onConfirm(name, description.ifBlank { null })
        }
    }
}
