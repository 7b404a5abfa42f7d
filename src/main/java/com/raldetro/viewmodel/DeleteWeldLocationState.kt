/*
 * Tracks a weld location deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteWeldLocationState {
    object Idle : DeleteWeldLocationState()
    object Loading : DeleteWeldLocationState()
    object Success : DeleteWeldLocationState()
    data class Error(val message: String) : DeleteWeldLocationState()
}
