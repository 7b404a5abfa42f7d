/*
 * Wraps an API reply: a success flag, optional message and optional category list.
 */
package com.raldetro.api

data class ProfessionalCategoriesResponse(
    val success: Boolean,
    val message: String? = null,
    val categories: List<ProfessionalCategoryItem>? = null
)
