package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Response for service companies
data class ServiceCompaniesResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("service_companies")
    val serviceCompanies: List<ServiceCompanyItem>? = null
)
