/*
 * Wraps a success flag with an optional message and user_department object, each null unless
 * given.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName
import com.raldetro.models.UserDepartment

data class UserDepartmentResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("user_department")
    val userDepartment: UserDepartment? = null
)
