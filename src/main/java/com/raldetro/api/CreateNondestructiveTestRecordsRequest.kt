package com.raldetro.api

import com.google.gson.annotations.SerializedName

/** 创建无损检测记录请求 */
data class CreateNondestructiveTestRecordsRequest(
    @SerializedName("inspection_report_id") val inspectionReportId: Int,
    @SerializedName("weld_location_ids") val weldLocationIds: List<Int>,
    @SerializedName("test_date") val testDate: String,
    @SerializedName("test_method") val testMethod: String? = null,
    @SerializedName("test_methods") val testMethods: List<String>? = null,
    val result: String? = null,
    val description: String? = null
)
