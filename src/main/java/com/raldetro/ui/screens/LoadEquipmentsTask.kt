/*
 * Plain-function form of LoadEquipmentChildrenAction: a null parent loads the full tree, otherwise
 * only its children.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel

internal fun loadEquipments(parentEquipmentId: Int?, equipmentViewModel: EquipmentViewModel) {
    if (parentEquipmentId == null) {
        equipmentViewModel.getEquipmentTree()
    } else {
        equipmentViewModel.getEquipmentChildren(parentEquipmentId)
    }
}
