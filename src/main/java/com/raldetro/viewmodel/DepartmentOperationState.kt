/*
 * Models a department operation as one of four cases: idle, loading, success with a message, or
 * error with a message.
 */
package com.raldetro.viewmodel

/**
 * 部门操作状态
 */
sealed class DepartmentOperationState {
    object Idle : DepartmentOperationState()
    object Loading : DepartmentOperationState()
    data class Success(val message: String) : DepartmentOperationState()
    data class Error(val message: String) : DepartmentOperationState()
}
