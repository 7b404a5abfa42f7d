/*
 * Four states for a category update; Success carries no message, unlike Error.
 */
package com.raldetro.viewmodel

sealed class UpdateCategoryState {
    object Idle : UpdateCategoryState()
    object Loading : UpdateCategoryState()
    object Success : UpdateCategoryState()
    data class Error(val message: String) : UpdateCategoryState()
}
