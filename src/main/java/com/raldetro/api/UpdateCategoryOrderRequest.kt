package com.raldetro.api

/**
 * Запрос обновления порядка категорий.
 */
data class UpdateCategoryOrderRequest(val order: Map<String, Int>)
