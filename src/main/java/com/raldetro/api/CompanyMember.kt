/*
 * Holds one company membership: the member's User, company name, role, status and join time, with
 * company_name and joined_at mapped from snake_case JSON.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName
import com.raldetro.models.User

data class CompanyMember(
    val id: Int,
    val user: User,
    @SerializedName("company_name") val companyName: String,
    val role: String,
    val status: String,
    @SerializedName("joined_at") val joinedAt: String
)
