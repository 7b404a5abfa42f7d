/*
 * Holds one report type parsed by Gson; the JSON key is_active fills isActive, and code and
 * description may be null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ReportTypeItem(
    val id: Int,
    val name: String,
    val code: String?,
    val description: String?,
    val order: Int,
    @SerializedName("is_active") val isActive: Boolean
)
