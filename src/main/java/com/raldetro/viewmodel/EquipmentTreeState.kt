/*
 * Tracks one load of the equipment list through four states, holding the equipments only in
 * Success.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Equipment

sealed class EquipmentTreeState {
    object Idle : EquipmentTreeState()
    object Loading : EquipmentTreeState()
    data class Success(val equipments: List<Equipment>) : EquipmentTreeState()
    data class Error(val message: String) : EquipmentTreeState()
}
