/*
 * Wraps getComponents for one equipment id as a no-argument callback, which requests a load each
 * time it runs.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel

internal class LoadComponentsAction(
    private val equipmentViewModel: EquipmentViewModel,
    private val equipmentId: Int
) : () -> Unit {
    override fun invoke() {
        equipmentViewModel.getComponents(equipmentId)
    }
}
