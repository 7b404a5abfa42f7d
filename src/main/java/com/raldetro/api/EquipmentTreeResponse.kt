/*
 * Pairs a success flag with an optional message and equipment list, both defaulting to null.
 */
package com.raldetro.api

import com.raldetro.models.Equipment

data class EquipmentTreeResponse(
    val success: Boolean,
    val message: String? = null,
    val equipments: List<Equipment>? = null
)
