/*
 * Carries a success flag, an optional message and the report_types list; message and the list are
 * null when the JSON omits them.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ReportTypesResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("report_types") val reportTypes: List<ReportTypeItem>? = null
)
