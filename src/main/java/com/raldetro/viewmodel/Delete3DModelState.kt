/*
 * Tracks a 3D model deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class Delete3DModelState {
    object Idle : Delete3DModelState()
    object Loading : Delete3DModelState()
    object Success : Delete3DModelState()
    data class Error(val message: String) : Delete3DModelState()
}
