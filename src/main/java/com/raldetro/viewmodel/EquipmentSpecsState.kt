/*
 * Models loading of equipment specs in four states; Idle and Loading are singleton objects
 * carrying no data.
 */
package com.raldetro.viewmodel

import com.raldetro.api.EquipmentSpec

sealed class EquipmentSpecsState {
    object Idle : EquipmentSpecsState()
    object Loading : EquipmentSpecsState()
    data class Success(val specs: List<EquipmentSpec>) : EquipmentSpecsState()
    data class Error(val message: String) : EquipmentSpecsState()
}
