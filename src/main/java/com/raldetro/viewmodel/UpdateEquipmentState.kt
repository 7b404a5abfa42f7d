/*
 * Equipment update states: Idle, Loading, then Success or Error.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Equipment

// تحديث معدّة
sealed class UpdateEquipmentState {
    object Idle : UpdateEquipmentState()
    object Loading : UpdateEquipmentState()
    /**
     * Success may carry a null equipment.
     */
    data class Success(val equipment: Equipment?) : UpdateEquipmentState()
    data class Error(val message: String) : UpdateEquipmentState()
}
