/*
 * Reply with a success flag, optional message and a list of feature permissions.
 */
package com.raldetro.api

import com.raldetro.models.FeaturePermission

data class DepartmentPermissionsResponse(
    val success: Boolean,
    val message: String? = null,
    val features: List<FeaturePermission>? = null
)
