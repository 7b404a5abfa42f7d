/*
 * Stores each edited description string in its MutableState, which a confirm action holding the
 * same state reads.
 */
package com.raldetro.ui.screens

/**
 * Department leírás módosítás — AddDepartmentDialog.
 */
internal class AddDepartmentDescriptionChange(
    private val description: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        description.value = value
    }
}
