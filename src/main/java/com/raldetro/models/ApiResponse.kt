/*
 * Generic reply wrapper holding a success flag, an optional message, a payload and error lists
 * keyed by field.
 */
package com.raldetro.models

data class ApiResponse<T>(
    val success: Boolean,
    val message: String?,
    val data: T? = null,
    val errors: Map<String, List<String>>? = null
)
