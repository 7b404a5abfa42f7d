package com.raldetro.api

import com.google.gson.annotations.SerializedName

/** 新建服务公司请求体 */
data class CreateServiceCompanyRequest(
    @SerializedName("service_company_name") val serviceCompanyName: String,
    val description: String? = null
)
