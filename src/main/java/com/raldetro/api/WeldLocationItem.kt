/*
 * Describes one weld location as the API returns it, with Gson's SerializedName mapping snake_case
 * JSON keys to the Kotlin properties.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * component and componentCode are nullable, unlike componentNumberDisplay and weldNumber, so code
 * that reads a component must handle its absence; createdAt stays an unparsed string.
 */
data class WeldLocationItem(
    val id: Int,
    val equipment: Int,
    @SerializedName("equipment_name")
    val equipmentName: String,
    val photo: Int,
    @SerializedName("photo_name")
    val photoName: String,
    val component: Int?,
    @SerializedName("component_code")
    val componentCode: String?,
    @SerializedName("component_number_display")
    val componentNumberDisplay: String,
    @SerializedName("weld_number")
    val weldNumber: String,
    @SerializedName("x_coordinate")
    val xCoordinate: Float,
    @SerializedName("y_coordinate")
    val yCoordinate: Float,
    val description: String?,
    @SerializedName("created_by")
    val createdBy: Int,
    @SerializedName("created_by_name")
    val createdByName: String,
    @SerializedName("created_at")
    val createdAt: String
)
