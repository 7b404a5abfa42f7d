package com.raldetro.api

import com.google.gson.annotations.SerializedName

// 包裹格式的焊口列表响应
data class NDTWeldLocationsResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("weld_locations") val weldLocations: List<NDTWeldLocationItem>? = null
)
