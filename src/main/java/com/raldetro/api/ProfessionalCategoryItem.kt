/*
 * Holds one professional category record as returned by the API, including its sort order and
 * active flag.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ProfessionalCategoryItem(
    val id: Int,
    val name: String,
    val code: String?,
    val description: String?,
    val order: Int,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
