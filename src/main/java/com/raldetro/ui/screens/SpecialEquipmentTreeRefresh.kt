package com.raldetro.ui.screens

import com.raldetro.viewmodel.EquipmentViewModel
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument callback; every call asks the view model for the equipment tree.
 */
internal class SpecialEquipmentTreeRefresh(
    private val equipmentViewModel: EquipmentViewModel
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        equipmentViewModel.getEquipmentTree()
    }
}
