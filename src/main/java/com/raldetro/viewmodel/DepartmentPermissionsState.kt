/*
 * Models loading department feature permissions as one of four cases, where only Success carries
 * the permission list and Error carries a message.
 */
package com.raldetro.viewmodel

import com.raldetro.models.FeaturePermission

/**
 * 部门权限状态
 */
sealed class DepartmentPermissionsState {
    object Idle : DepartmentPermissionsState()
    object Loading : DepartmentPermissionsState()
    data class Success(val features: List<FeaturePermission>) : DepartmentPermissionsState()
    data class Error(val message: String) : DepartmentPermissionsState()
}
