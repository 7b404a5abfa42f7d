package com.raldetro.api

/**
 * Запрос обновления категории.
 */
data class UpdateCategoryRequest(
    val name: String,
    val code: String? = null,
    val description: String? = null
)
