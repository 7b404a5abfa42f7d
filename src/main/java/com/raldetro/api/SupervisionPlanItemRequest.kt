/*
 * Gson request body that adds a plan entry by ids. Only equipmentId is required, and the other
 * fields default to null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class SupervisionPlanItemRequest(
    @SerializedName("equipment_id") val equipmentId: Int,
    @SerializedName("component_id") val componentId: Int? = null,
    @SerializedName("weld_location_id") val weldLocationId: Int? = null,
    @SerializedName("last_test_date") val lastTestDate: String? = null,
    @SerializedName("cycle_months") val cycleMonths: Int? = null
)
