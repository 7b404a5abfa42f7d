/*
 * Describes one weld location read from JSON by Gson, with snake_case keys mapped to camelCase
 * properties through SerializedName.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * componentCode and componentName are nullable like component, for locations not bound to a part.
 */
data class NDTWeldLocationItem(
    val id: Int,
    val equipment: Int,
    @SerializedName("equipment_name") val equipmentName: String,
    val component: Int?,                       // null 表示没绑定部件
    @SerializedName("component_code") val componentCode: String?,
    @SerializedName("component_name") val componentName: String?,
    @SerializedName("weld_number") val weldNumber: String,
    @SerializedName("display_name") val displayName: String,
    val description: String?,
    // 该焊口最近一次检测日期，可为 null
    @SerializedName("latest_test_date") val latestTestDate: String? = null
)
