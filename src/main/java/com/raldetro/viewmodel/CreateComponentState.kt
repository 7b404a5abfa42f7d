/*
 * Four states of a component creation request: Success carries no data and Error carries a
 * message.
 */
package com.raldetro.viewmodel

sealed class CreateComponentState {
    object Idle : CreateComponentState()
    object Loading : CreateComponentState()
    object Success : CreateComponentState()
    data class Error(val message: String) : CreateComponentState()
}
