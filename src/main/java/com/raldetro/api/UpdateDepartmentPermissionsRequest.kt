package com.raldetro.api

/**
 * Запрос обновления прав службы.
 */
data class UpdateDepartmentPermissionsRequest(val features: List<FeaturePermissionData>)
