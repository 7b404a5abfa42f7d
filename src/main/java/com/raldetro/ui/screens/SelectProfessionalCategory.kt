/*
 * Callable object bound to one category; each call writes that category's id into the shared
 * selection state.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

import com.raldetro.api.ProfessionalCategoryItem

internal class SelectProfessionalCategory(
    private val category: ProfessionalCategoryItem,
    private val selectedProfessionalCategoryId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() { selectedProfessionalCategoryId.value = category.id }
}
