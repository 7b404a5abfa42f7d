/*
 * One professional category read from JSON, with an integer order, an active flag and optional
 * code and description.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class ProfessionalCategory(
    val id: Int,
    val name: String,
    val code: String?,
    val description: String?,
    val order: Int,
    @SerializedName("is_active")
    val isActive: Boolean
)
