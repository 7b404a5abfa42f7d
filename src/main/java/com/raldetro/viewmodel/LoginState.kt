/*
 * Four fixed login states, so a when over them needs no else branch.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    /**
     * User is nullable, so a success can hold no user.
     */
    data class Success(val user: User?) : LoginState()
    data class Error(val message: String) : LoginState()
}
