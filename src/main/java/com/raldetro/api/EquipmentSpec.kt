/*
 * Describes one specification field. Gson fills it by mapping the snake_case JSON keys onto Kotlin
 * properties through SerializedName.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * The created and updated timestamps are kept as raw strings, and nothing here parses them.
 */
data class EquipmentSpec(
    val id: Int,
    val name: String,
    @SerializedName("data_type") val dataType: String,
    @SerializedName("data_type_display") val dataTypeDisplay: String?,
    val unit: String?,
    @SerializedName("is_required") val isRequired: Boolean,
    @SerializedName("default_value") val defaultValue: String?,
    val order: Int,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
