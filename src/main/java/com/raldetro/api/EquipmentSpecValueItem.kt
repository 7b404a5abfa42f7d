/*
 * Pairs a spec's definition fields with one stored value, read from JSON keys that start with
 * spec_.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * valueId and value are nullable, so an item can stand for a spec that has no stored value.
 */
data class EquipmentSpecValueItem(
    @SerializedName("spec_id") val specId: Int,
    @SerializedName("spec_name") val specName: String,
    @SerializedName("spec_data_type") val specDataType: String,
    @SerializedName("spec_unit") val specUnit: String?,
    @SerializedName("spec_default_value") val specDefaultValue: String?,
    @SerializedName("spec_is_required") val specIsRequired: Boolean,
    @SerializedName("value_id") val valueId: Int?,
    val value: String?,
)
