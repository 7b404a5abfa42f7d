/*
 * Wraps a reload of one category's equipment specs through the view model as a no-argument
 * callback.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel

internal class EquipmentSpecsReloadAction(
    private val equipmentViewModel: EquipmentViewModel,
    private val categoryId: Int
) : () -> Unit {
    override fun invoke() {
        equipmentViewModel.getEquipmentSpecs(categoryId)
    }
}
