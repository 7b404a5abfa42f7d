package com.raldetro.api

/**
 * Запрос обновления компонента.
 */
data class UpdateComponentRequest(
    val code: String,
    val name: String? = null,
    val description: String? = null
)
