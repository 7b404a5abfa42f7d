/*
 * Carries a search reply: a success flag, an optional message and an optional list of equipment
 * items.
 */
package com.raldetro.api

data class EquipmentSearchResponse(
    val success: Boolean,
    val message: String? = null,
    val equipments: List<EquipmentSearchItem>? = null
)
