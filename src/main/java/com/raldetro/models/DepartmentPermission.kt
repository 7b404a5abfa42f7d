/*
 * Permission entry with a code, a name and a creation time kept as a string, whose snake_case keys
 * Gson maps through SerializedName.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class DepartmentPermission(
    val id: Int,
    @SerializedName("permission_code")
    val permissionCode: String,
    @SerializedName("permission_name")
    val permissionName: String,
    @SerializedName("created_at")
    val createdAt: String
)
