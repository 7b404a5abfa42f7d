/*
 * Represents fetching equipment categories as one of four cases, where Idle and Loading are
 * payload-free singletons.
 */
package com.raldetro.viewmodel

import com.raldetro.api.EquipmentCategory

/**
 * 器材分类列表状态
 */
sealed class EquipmentCategoriesState {
    object Idle : EquipmentCategoriesState()
    object Loading : EquipmentCategoriesState()
    /**
     * Success holds the category list, which may be empty.
     */
    data class Success(val categories: List<EquipmentCategory>) : EquipmentCategoriesState()
    data class Error(val message: String) : EquipmentCategoriesState()
}
