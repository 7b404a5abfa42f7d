/*
 * Four states of a category creation request: Success carries no data and Error carries a message.
 */
package com.raldetro.viewmodel

sealed class CreateCategoryState {
    object Idle : CreateCategoryState()
    object Loading : CreateCategoryState()
    object Success : CreateCategoryState()
    data class Error(val message: String) : CreateCategoryState()
}
