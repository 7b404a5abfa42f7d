/*
 * Holds optional weld location fields for an update; three map to snake_case JSON keys, with both
 * coordinates as floats.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class UpdateWeldLocationRequest(
    @SerializedName("weld_number")
    val weldNumber: String? = null,
    @SerializedName("x_coordinate")
    val xCoordinate: Float? = null,
    @SerializedName("y_coordinate")
    val yCoordinate: Float? = null,
    val component: Int? = null,
    val description: String? = null
)
