/*
 * Tracks a component deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteComponentState {
    object Idle : DeleteComponentState()
    object Loading : DeleteComponentState()
    object Success : DeleteComponentState()
    data class Error(val message: String) : DeleteComponentState()
}
