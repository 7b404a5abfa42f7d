/*
 * Four states for creating a weld location; only Error carries data, a message string.
 */
package com.raldetro.viewmodel

sealed class CreateWeldLocationState {
    object Idle : CreateWeldLocationState()
    object Loading : CreateWeldLocationState()
    object Success : CreateWeldLocationState()
    data class Error(val message: String) : CreateWeldLocationState()
}
