/*
 * Tracks a category deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteCategoryState {
    object Idle : DeleteCategoryState()
    object Loading : DeleteCategoryState()
    object Success : DeleteCategoryState()
    data class Error(val message: String) : DeleteCategoryState()
}
