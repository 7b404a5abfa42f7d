/*
 * Join-company result; errors maps string keys to message lists and defaults to null.
 */
package com.raldetro.models

data class JoinCompanyResponse(
    val success: Boolean,
    val message: String?,
    val errors: Map<String, List<String>>? = null
)
