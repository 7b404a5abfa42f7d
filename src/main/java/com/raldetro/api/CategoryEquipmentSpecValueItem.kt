/*
 * Pairs an equipment id and name with its spec values, which may be null; Gson maps the snake_case
 * keys.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class CategoryEquipmentSpecValueItem(
    @SerializedName("equipment_id") val equipmentId: Int,
    @SerializedName("equipment_name") val equipmentName: String,
    @SerializedName("spec_values") val specValues: List<CategorySpecValue>? = null
)
