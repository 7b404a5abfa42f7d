/*
 * Holds equipment search state, and because Success and Error are data classes, equal result lists
 * or messages compare equal.
 */
package com.raldetro.viewmodel

import com.raldetro.api.EquipmentSearchItem

/**
 * 器材搜索状态
 */
sealed class EquipmentSearchState {
    object Idle : EquipmentSearchState()
    object Loading : EquipmentSearchState()
    data class Success(val equipments: List<EquipmentSearchItem>) : EquipmentSearchState()
    data class Error(val message: String) : EquipmentSearchState()
}
