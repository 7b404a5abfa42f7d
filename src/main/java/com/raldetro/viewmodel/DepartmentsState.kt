/*
 * Represents the department list as idle, loading, success holding the departments, or error
 * holding a message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Department

/**
 * 部门列表状态
 */
sealed class DepartmentsState {
    object Idle : DepartmentsState()
    object Loading : DepartmentsState()
    data class Success(val departments: List<Department>) : DepartmentsState()
    data class Error(val message: String) : DepartmentsState()
}
