/*
 * Binds one category to a callback, so a no-argument click handler can forward that category.
 */
package com.raldetro.ui.screens

import com.raldetro.api.EquipmentCategory

private class CategoryEditClickAction(
    private val onEditClick: (EquipmentCategory) -> Unit,
    private val category: EquipmentCategory
) : () -> Unit {
    override fun invoke() {
        onEditClick(category)
    }
}
