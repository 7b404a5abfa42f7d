/*
 * Four states for loading the user's department list; Success holds the list, Error holds a
 * message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.UserDepartment

/**
 * 用户部门列表状态
 */
sealed class UserDepartmentsState {
    object Idle : UserDepartmentsState()
    object Loading : UserDepartmentsState()
    data class Success(val departments: List<UserDepartment>) : UserDepartmentsState()
    data class Error(val message: String) : UserDepartmentsState()
}
