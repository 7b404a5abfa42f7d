/*
 * Models loading professional categories as idle, loading, success with the category list, or
 * failure with a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ProfessionalCategoryItem

/**
 * Состояния загрузки категорий профессионалов.
 */
sealed class ProfessionalCategoriesState {
    /**
     * Idle and Loading are singleton objects that carry no data.
     */
    object Idle : ProfessionalCategoriesState()
    object Loading : ProfessionalCategoriesState()
    data class Success(val categories: List<ProfessionalCategoryItem>) : ProfessionalCategoriesState()
    data class Error(val message: String) : ProfessionalCategoriesState()
}
