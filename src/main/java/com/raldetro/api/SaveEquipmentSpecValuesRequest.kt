package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Request for saving equipment spec values
data class SaveEquipmentSpecValuesRequest(
    @SerializedName("spec_values")
    val specValues: Map<String, String>
)
