/*
 * Holds a success flag, an optional message and an optional list of departments.
 */
package com.raldetro.api

import com.raldetro.models.UserDepartment

data class UserDepartmentsResponse(
    val success: Boolean,
    val message: String? = null,
    val departments: List<UserDepartment>? = null
)
