/*
 * Wraps the view model as a no-argument callback that calls getEquipmentTree each time it is
 * invoked.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel

internal class SpecialEquipmentTreeRefresh(
    private val equipmentViewModel: EquipmentViewModel
) : () -> Unit {
    override fun invoke() {
        equipmentViewModel.getEquipmentTree()
    }
}
