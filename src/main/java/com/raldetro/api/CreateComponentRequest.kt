package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Sent under the same JSON keys that UpdateComponentRequest and ComponentItem use.
 */
data class CreateComponentRequest(
    @SerializedName("code") val componentCode: String,
    @SerializedName("name") val componentName: String? = null,
    val description: String? = null
)
