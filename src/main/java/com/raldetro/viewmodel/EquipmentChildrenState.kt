/*
 * Tracks loading an equipment node's children as idle, loading, the fetched equipment list, or an
 * error message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Equipment

/**
 * 器材子节点列表状态
 */
sealed class EquipmentChildrenState {
    object Idle : EquipmentChildrenState()
    object Loading : EquipmentChildrenState()
    data class Success(val equipments: List<Equipment>) : EquipmentChildrenState()
    data class Error(val message: String) : EquipmentChildrenState()
}
