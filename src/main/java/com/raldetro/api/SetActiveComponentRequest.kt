package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Request for setting active component
data class SetActiveComponentRequest(
    @SerializedName("component_id")
    val componentId: Int?
)
