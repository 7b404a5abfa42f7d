/*
 * User update states, with Success holding a User.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

// تحديث المستخدم
sealed class UpdateUserState {
    object Idle : UpdateUserState()
    object Loading : UpdateUserState()
    data class Success(val user: User) : UpdateUserState()
    /**
     * Errors maps keys to lists of messages and is null when omitted.
     */
    data class Error(val message: String, val errors: Map<String, List<String>>? = null) : UpdateUserState()
}
