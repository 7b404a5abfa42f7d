package com.raldetro.api

/**
 * Only name is required.
 */
data class CreateCategoryRequest(
    val name: String,
    val code: String? = null,
    val description: String? = null
)
