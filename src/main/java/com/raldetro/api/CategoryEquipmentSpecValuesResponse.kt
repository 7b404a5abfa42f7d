package com.raldetro.api

import com.google.gson.annotations.SerializedName

// --- Category Equipment Spec Values ---
data class CategoryEquipmentSpecValuesResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("equipment_spec_values") val equipmentSpecValues: List<CategoryEquipmentSpecValueItem>? = null
)
