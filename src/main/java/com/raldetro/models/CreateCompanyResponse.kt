/*
 * Create reply carrying the resulting company, which may be null, or error lists keyed by field.
 */
package com.raldetro.models

data class CreateCompanyResponse(
    val success: Boolean,
    val message: String?,
    val company: Company?,
    val errors: Map<String, List<String>>? = null
)
