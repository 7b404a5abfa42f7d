/*
 * Holds one service-company record from the API, mapped from its snake_case JSON keys by Gson's
 * SerializedName annotations.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Dates stay raw strings with no parsing here, and isExpired is a flag read straight from the
 * response, not worked out from expiryDate.
 */
data class ServiceCompanyItem(
    val id: Int,
    val company: Int,
    @SerializedName("company_name")
    val companyName: String,
    @SerializedName("service_company_name")
    val serviceCompanyName: String,
    @SerializedName("service_company")
    val serviceCompany: Int?,
    @SerializedName("service_company_name_display")
    val serviceCompanyNameDisplay: String?,
    val description: String?,
    @SerializedName("expiry_date")
    val expiryDate: String?,
    @SerializedName("is_expired")
    val isExpired: Boolean,
    @SerializedName("created_by")
    val createdBy: Int?,
    @SerializedName("created_by_name")
    val createdByName: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
