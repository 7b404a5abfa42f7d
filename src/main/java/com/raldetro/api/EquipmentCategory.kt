/*
 * Holds one equipment category parsed from JSON, mapping the snake_case timestamp keys to
 * camelCase properties.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class EquipmentCategory(
    val id: Int,
    val name: String,
    val description: String?,
    val order: Int,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
