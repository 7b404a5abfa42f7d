/*
 * Holds one named specification value for equipment; the value itself may be null.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class EquipmentSpecValue(
    val id: Int,
    @SerializedName("spec_name") val specName: String,
    val value: String?,
    @SerializedName("created_at") val createdAt: String
)
