/*
 * Wraps a single-equipment reply with a success flag and an optional message.
 */
package com.raldetro.api

import com.raldetro.models.Equipment

data class EquipmentResponse(
    val success: Boolean,
    val message: String? = null,
    val equipment: Equipment? = null
)
