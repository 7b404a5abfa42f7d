package com.raldetro.api

/**
 * Only the fields that are not null are changed.
 */
data class UpdateEquipmentSpecRequest(
    val name: String? = null
)
