/*
 * Loads the equipment level to display: the whole tree when there is no parent id, otherwise only
 * that parent's children.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel

internal class LoadEquipmentChildrenAction(
    private val parentEquipmentId: Int?,
    private val equipmentViewModel: EquipmentViewModel
) : () -> Unit {
    override fun invoke() {
        if (parentEquipmentId == null) {
            equipmentViewModel.getEquipmentTree()
        } else {
            equipmentViewModel.getEquipmentChildren(parentEquipmentId)
        }
    }
}
