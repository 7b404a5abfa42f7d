/*
 * Reply with a success flag, optional message and a list of departments.
 */
package com.raldetro.api

import com.raldetro.models.Department

data class DepartmentsResponse(
    val success: Boolean,
    val message: String? = null,
    val departments: List<Department>? = null
)
