/*
 * Wraps a category reply with a success flag, an optional message and an optional category.
 */
package com.raldetro.api

data class EquipmentCategoryResponse(
    val success: Boolean,
    val message: String? = null,
    val category: EquipmentCategory? = null
)
