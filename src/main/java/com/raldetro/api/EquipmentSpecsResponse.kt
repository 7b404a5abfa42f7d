/*
 * Wraps a list of spec definitions with a success flag and an optional message.
 */
package com.raldetro.api

data class EquipmentSpecsResponse(
    val success: Boolean,
    val message: String? = null,
    val specs: List<EquipmentSpec>? = null
)
