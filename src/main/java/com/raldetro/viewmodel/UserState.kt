/*
 * Four states for loading the user's profile; Success holds one User, Error a message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

/**
 * 用户个人信息状态
 */
sealed class UserState {
    object Idle : UserState()
    object Loading : UserState()
    data class Success(val user: User) : UserState()
    data class Error(val message: String) : UserState()
}
