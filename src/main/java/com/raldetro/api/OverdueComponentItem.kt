package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Компонент с просроченным интервалом обследования.
 */
data class OverdueComponentItem(
    @SerializedName("equipment_id") val equipmentId: Int,
    @SerializedName("equipment_name") val equipmentName: String,
    @SerializedName("component_id") val componentId: Int?,
    @SerializedName("component_code") val componentCode: String?,
    @SerializedName("component_name") val componentName: String?,
    @SerializedName("weld_location_id") val weldLocationId: Int?,
    @SerializedName("weld_location_display") val weldLocationDisplay: String?,
    @SerializedName("last_test_date") val lastTestDate: String?,
    @SerializedName("cycle_months") val cycleMonths: Int?,
    @SerializedName("days_overdue") val daysOverdue: Int?,
)
