/*
 * Wraps a report list with a success flag and an optional message.
 */
package com.raldetro.api

data class InspectionReportsResponse(
    val success: Boolean,
    val message: String? = null,
    val reports: List<InspectionReportItem>? = null
)
