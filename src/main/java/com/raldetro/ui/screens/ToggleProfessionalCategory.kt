package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.ProfessionalCategoryItem

/** Lambda que adiciona ou remove uma categoria da seleção conforme o estado do checkbox. */
internal class ToggleProfessionalCategory(
    private val category: ProfessionalCategoryItem,
    private val selectedIds: MutableState<Set<Int>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Set semantics make repeats harmless: adding a present id or removing an absent one
        // changes nothing.
        selectedIds.value = if (checked) selectedIds.value + category.id else selectedIds.value - category.id
    }
}
