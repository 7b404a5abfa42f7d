package com.raldetro.api

/**
 * Ответ со списком Unit.
 */
data class UnitsResponse(
    val success: Boolean,
    val message: String? = null,
    val units: List<com.raldetro.models.Unit>? = null
)
