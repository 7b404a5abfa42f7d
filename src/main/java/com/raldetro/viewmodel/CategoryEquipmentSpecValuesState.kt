/*
 * Holds the states for loading equipment spec values: idle, in progress, a loaded list of items,
 * or a failure carrying a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.CategoryEquipmentSpecValueItem

sealed class CategoryEquipmentSpecValuesState {
    object Idle : CategoryEquipmentSpecValuesState()
    object Loading : CategoryEquipmentSpecValuesState()
    data class Success(val equipmentSpecValues: List<CategoryEquipmentSpecValueItem>) : CategoryEquipmentSpecValuesState()
    data class Error(val message: String) : CategoryEquipmentSpecValuesState()
}
