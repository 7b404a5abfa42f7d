package com.raldetro.api

/**
 * Ответ с одним Unit.
 */
data class UnitResponse(
    val success: Boolean,
    val message: String? = null,
    val unit: com.raldetro.models.Unit? = null
)
