/*
 * User profile parsed by Gson; SerializedName maps snake_case JSON keys to these fields, and
 * avatar, phone and the category list default to null while both flags default to false.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val username: String,
    val email: String,
    @SerializedName("last_name")
    val lastName: String?,
    val avatar: String? = null,
    val phone: String? = null,
    @SerializedName("is_superuser")
    val isSuperuser: Boolean = false,
    @SerializedName("is_staff")
    val isStaff: Boolean = false,
    @SerializedName("professional_categories")
    val professionalCategories: List<ProfessionalCategory>? = null
)
