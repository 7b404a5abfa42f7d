/*
 * Reply with a success flag, an optional message and an optional member list.
 */
package com.raldetro.api

data class CompanyMembersResponse(
    val success: Boolean,
    val message: String? = null,
    val members: List<CompanyMember>? = null
)
