/*
 * Success flag plus an optional message and report, each defaulting to null.
 */
package com.raldetro.api

data class ActiveInspectionReportResponse(
    val success: Boolean,
    val message: String? = null,
    val report: InspectionReportItem? = null
)
