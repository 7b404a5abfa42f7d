/*
 * Request body carrying one department id, sent by Gson as department_id.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class AddUserToDepartmentRequest(
    @SerializedName("department_id")
    val departmentId: Int
)
