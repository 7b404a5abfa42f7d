/*
 * Four states of a component update, where only Error carries data: a message string.
 */
package com.raldetro.viewmodel

// تحديث مكوّن
sealed class UpdateComponentState {
    object Idle : UpdateComponentState()
    object Loading : UpdateComponentState()
    object Success : UpdateComponentState()
    data class Error(val message: String) : UpdateComponentState()
}
