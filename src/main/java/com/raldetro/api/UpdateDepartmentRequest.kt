package com.raldetro.api

/**
 * Запрос обновления службы.
 */
data class UpdateDepartmentRequest(
    val name: String? = null,
    val description: String? = null,
    val manager: Int? = null,
    val parent: Int? = null
)
