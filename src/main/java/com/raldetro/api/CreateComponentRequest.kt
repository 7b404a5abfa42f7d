package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Sent under the same JSON keys that UpdateComponentRequest and ComponentItem use.
 */
data class CreateComponentRequest(
    @SerializedName("code") val component_code: String,
    @SerializedName("name") val component_name: String? = null,
    val description: String? = null
)
