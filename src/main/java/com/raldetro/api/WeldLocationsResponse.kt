/*
 * Wraps a list of weld locations, read from the weld_locations JSON key.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class WeldLocationsResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("weld_locations")
    val weldLocations: List<WeldLocationItem>? = null
)
