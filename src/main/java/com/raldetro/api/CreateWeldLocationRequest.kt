/*
 * Request body for placing a weld at x/y coordinates.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the camelCase fields to snake_case JSON keys; component and description may
 * stay null.
 */
data class CreateWeldLocationRequest(
    @SerializedName("weld_number")
    val weldNumber: String,
    @SerializedName("x_coordinate")
    val xCoordinate: Float,
    @SerializedName("y_coordinate")
    val yCoordinate: Float,
    val component: Int? = null,
    val description: String? = null
)
