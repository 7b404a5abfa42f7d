/*
 * Wraps a list of spec-value items read from the spec_values JSON key.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class EquipmentSpecValuesResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("spec_values") val specValues: List<EquipmentSpecValueItem>? = null
)
