/*
 * Wraps a reply for one spec: a success flag, an optional message and an optional spec.
 */
package com.raldetro.api

data class EquipmentSpecResponse(
    val success: Boolean,
    val message: String? = null,
    val spec: EquipmentSpec? = null
)
