/*
 * Writes each edited description unchanged into the shared description state, without trimming or
 * checking it.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class EditDepartmentDescriptionChanged(
    private val description: MutableState<String>,
): (String) -> Unit {
    override fun invoke(value: String) {
        description.value = value
    }
}
