/*
 * Four states for creating a spec; Success carries no created item.
 */
package com.raldetro.viewmodel

sealed class CreateSpecState {
    object Idle : CreateSpecState()
    object Loading : CreateSpecState()
    object Success : CreateSpecState()
    data class Error(val message: String) : CreateSpecState()
}
