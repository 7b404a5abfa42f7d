/*
 * Wraps a reply that lists equipments, with a success flag and an optional message.
 */
package com.raldetro.api

import com.raldetro.models.Equipment

data class EquipmentChildrenResponse(
    val success: Boolean,
    val message: String? = null,
    val equipments: List<Equipment>? = null
)
