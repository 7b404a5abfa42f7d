/*
 * Holds optional member fields for an update; each defaults to null, and two map to snake_case
 * JSON keys.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class UpdateMemberRequest(
    @SerializedName("last_name")
    val lastName: String? = null,
    val email: String? = null,
    val password: String? = null,
    val status: String? = null,
    @SerializedName("professional_category_ids")
    val professionalCategoryIds: List<Int>? = null
)
