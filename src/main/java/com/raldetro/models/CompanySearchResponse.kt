/*
 * Search reply holding a success flag, an optional message and a list of companies that may be
 * null.
 */
package com.raldetro.models

data class CompanySearchResponse(
    val success: Boolean,
    val message: String?,
    val companies: List<Company>? = null
)
