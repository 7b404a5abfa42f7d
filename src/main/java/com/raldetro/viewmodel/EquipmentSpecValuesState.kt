/*
 * Models one load of equipment spec values as four states: idle, loading, a loaded list, or an
 * error message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.EquipmentSpecValueItem

sealed class EquipmentSpecValuesState {
    object Idle : EquipmentSpecValuesState()
    object Loading : EquipmentSpecValuesState()
    data class Success(val specValues: List<EquipmentSpecValueItem>) : EquipmentSpecValuesState()
    data class Error(val message: String) : EquipmentSpecValuesState()
}
