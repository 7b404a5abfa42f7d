/*
 * Gson request body that names one inspection report by its id, serialised under the key
 * report_id.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class SetActiveInspectionReportRequest(
    @SerializedName("report_id") val reportId: Int
)
