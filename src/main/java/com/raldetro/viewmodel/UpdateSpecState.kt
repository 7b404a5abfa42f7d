/*
 * Spec update states, where Success is a singleton with no data and only Error carries a message.
 */
package com.raldetro.viewmodel

// تحديث مواصفة
sealed class UpdateSpecState {
    object Idle : UpdateSpecState()
    object Loading : UpdateSpecState()
    object Success : UpdateSpecState()
    data class Error(val message: String) : UpdateSpecState()
}
