/*
 * Reply with a success flag, optional message and equipment categories; EquipmentCategory needs no
 * import because it lives in this package.
 */
package com.raldetro.api

data class EquipmentCategoriesResponse(
    val success: Boolean,
    val message: String? = null,
    val categories: List<EquipmentCategory>? = null
)
