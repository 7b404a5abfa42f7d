/*
 * Describes one inspection report as Gson reads it from JSON, with @SerializedName mapping each
 * snake_case key to a camelCase property. Nullable types mark fields the server may leave out or
 * send as null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Most related records come as an Int id plus a display name, as in unit and unitName; these pairs
 * are nullable for unit, equipment, service company, report type and creator, while company and
 * companyName are required. The attachment is described by four optional fields: the raw value,
 * its URL, its name and its size.
 */
data class InspectionReportItem(
    val id: Int,
    val company: Int,
    @SerializedName("company_name")
    val companyName: String,
    val unit: Int?,
    @SerializedName("unit_name")
    val unitName: String?,
    val equipment: Int?,
    @SerializedName("equipment_name")
    val equipmentName: String?,
    @SerializedName("service_company")
    val serviceCompany: Int?,
    @SerializedName("service_company_name")
    val serviceCompanyName: String?,
    val title: String,
    @SerializedName("report_number")
    val reportNumber: String?,
    @SerializedName("report_type")
    val reportType: Int?,
    @SerializedName("report_type_name")
    val reportTypeName: String?,
    @SerializedName("inspection_date")
    val inspectionDate: String?,
    val description: String?,
    val status: String,
    @SerializedName("status_display")
    val statusDisplay: String,
    val attachment: String?,
    @SerializedName("attachment_url")
    val attachmentUrl: String?,
    @SerializedName("attachment_name")
    val attachmentName: String?,
    @SerializedName("attachment_size")
    val attachmentSize: Long?,
    @SerializedName("is_active")
    val isActive: Boolean = false,
    @SerializedName("created_by")
    val createdBy: Int?,
    @SerializedName("created_by_name")
    val createdByName: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
