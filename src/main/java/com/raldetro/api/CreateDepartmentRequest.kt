package com.raldetro.api

/**
 * Only name is required; manager and parent are ids.
 */
data class CreateDepartmentRequest(
    val name: String,
    val description: String? = null,
    val manager: Int? = null,
    val parent: Int? = null
)
