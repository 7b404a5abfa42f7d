/*
 * Describes one equipment search hit; all three component fields are nullable, while displayName
 * is declared non-null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class EquipmentSearchItem(
    val id: Int,
    val name: String,
    @SerializedName("component_id") val componentId: Int?,
    @SerializedName("component_code") val componentCode: String?,
    @SerializedName("component_name") val componentName: String?,
    @SerializedName("display_name") val displayName: String
)
