/*
 * Stores each typed name unchanged into the shared name state.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class EditDepartmentNameChanged(
    private val name: MutableState<String>,
): (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
