/*
 * Gson model of one plan entry, with display names for the equipment, component and weld location,
 * plus test dates and the cycle length.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Dates are kept as unparsed strings, and every field except id may be null.
 */
data class SupervisionPlanItemDetail(
    val id: Int,
    @SerializedName("equipment_name") val equipmentName: String?,
    @SerializedName("component_code") val componentCode: String?,
    @SerializedName("component_name") val componentName: String?,
    @SerializedName("weld_location_display") val weldLocationDisplay: String?,
    @SerializedName("last_test_date") val lastTestDate: String?,
    @SerializedName("cycle_months") val cycleMonths: Int?,
    @SerializedName("next_due_date") val nextDueDate: String?
)
