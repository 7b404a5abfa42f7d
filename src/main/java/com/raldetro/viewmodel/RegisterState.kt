/*
 * Models registration as idle, loading, success with a user, or error.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    /**
     * User is nullable, so Success may carry no user.
     */
    data class Success(val user: User?) : RegisterState()
    data class Error(val message: String, val errors: Map<String, List<String>>?) : RegisterState()
}
