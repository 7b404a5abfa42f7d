/*
 * Gson-parsed reply with the caller's company and role; message, company and role are nullable, so
 * a reply can omit them.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class MyCompanyResponse(
    val success: Boolean,
    val message: String?,
    val company: Company?,
    val role: String?,
    @SerializedName("can_edit")
    val canEdit: Boolean = false
)
