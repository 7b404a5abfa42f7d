/*
 * Department record whose snake_case JSON keys map onto camelCase fields through SerializedName
 * when Gson reads it.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

/**
 * manager and parent are nullable Int values paired with nullable names, and both timestamps stay
 * as raw strings.
 */
data class Department(
    val id: Int,
    val name: String,
    val description: String?,
    val manager: Int?,
    @SerializedName("manager_name")
    val managerName: String?,
    val parent: Int?,
    @SerializedName("parent_name")
    val parentName: String?,
    @SerializedName("member_count")
    val memberCount: Int,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
