package com.raldetro.api

/**
 * Ответ API: компоненты с просроченным интервалом обследования.
 */
data class OverdueComponentsResponse(
    val success: Boolean,
    val message: String? = null,
    val items: List<OverdueComponentItem>? = null,
)
