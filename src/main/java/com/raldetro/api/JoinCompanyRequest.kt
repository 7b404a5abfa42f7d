/*
 * Request body carrying only a company id, sent as company_id.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class JoinCompanyRequest(
    @SerializedName("company_id") val companyId: Int
)
