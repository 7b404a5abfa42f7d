/*
 * States for a password change: idle, in progress, success with a message, or an error whose
 * optional map links keys to message lists.
 */
package com.raldetro.viewmodel

sealed class ChangePasswordState {
    object Idle : ChangePasswordState()
    object Loading : ChangePasswordState()
    data class Success(val message: String) : ChangePasswordState()
    data class Error(val message: String, val errors: Map<String, List<String>>? = null) : ChangePasswordState()
}
