/*
 * Four states of an equipment creation request: the equipment in Success may be null and Error
 * carries a message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Equipment

sealed class CreateEquipmentState {
    object Idle : CreateEquipmentState()
    object Loading : CreateEquipmentState()
    data class Success(val equipment: Equipment?) : CreateEquipmentState()
    data class Error(val message: String) : CreateEquipmentState()
}
