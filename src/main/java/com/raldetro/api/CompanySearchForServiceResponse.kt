/*
 * Reply with a success flag, an optional message and optional company search items.
 */
package com.raldetro.api

data class CompanySearchForServiceResponse(
    val success: Boolean,
    val message: String? = null,
    val companies: List<CompanySearchItem>? = null
)
