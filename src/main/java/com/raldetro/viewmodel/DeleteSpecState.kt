/*
 * Tracks a spec deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteSpecState {
    object Idle : DeleteSpecState()
    object Loading : DeleteSpecState()
    object Success : DeleteSpecState()
    data class Error(val message: String) : DeleteSpecState()
}
