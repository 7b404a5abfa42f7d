/*
 * Reply with a success flag, optional message and a single Department.
 */
package com.raldetro.api

import com.raldetro.models.Department

data class DepartmentResponse(
    val success: Boolean,
    val message: String? = null,
    val department: Department? = null
)
