/*
 * Stores each edited name in its MutableState, replacing the old value with no trimming or
 * validation.
 */
package com.raldetro.ui.screens

/**
 * Department név módosítás — AddDepartmentDialog.
 */
internal class AddDepartmentNameChange(
    private val name: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        name.value = value
    }
}
