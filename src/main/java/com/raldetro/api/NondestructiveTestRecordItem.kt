/*
 * Describes one nondestructive test record read from JSON by Gson, with snake_case keys mapped
 * through SerializedName.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Dates stay as unparsed strings, and the inspection report id and title may be null, as may
 * result, description and creator name.
 */
data class NondestructiveTestRecordItem(
    val id: Int,
    @SerializedName("weld_location_id") val weldLocationId: Int,
    @SerializedName("weld_location_display") val weldLocationDisplay: String,
    @SerializedName("inspection_report") val inspectionReport: Int?,
    @SerializedName("inspection_report_title") val inspectionReportTitle: String?,
    @SerializedName("test_date") val testDate: String,
    @SerializedName("test_method") val testMethod: String,
    @SerializedName("test_method_display") val testMethodDisplay: String,
    val result: String?,
    val description: String?,
    @SerializedName("created_by_name") val createdByName: String?,
    @SerializedName("created_at") val createdAt: String
)
