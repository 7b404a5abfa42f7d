package com.raldetro.models

import com.google.gson.annotations.SerializedName

/**
 * A member's place in one department.
 */
data class UserDepartment(
    val id: Int,
    val department: Int,
    @SerializedName("department_name")
    val departmentName: String
)
