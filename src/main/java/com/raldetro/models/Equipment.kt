/*
 * Equipment model read by Gson, with @SerializedName mapping snake_case JSON keys onto camelCase
 * properties. Records nest through children, forming a tree, and specValues holds each record's
 * specification entries.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

/**
 * Only id, name, createdAt and updatedAt are declared non-nullable. Every other property may be
 * null, including the children and specValues lists.
 */
data class Equipment(
    val id: Int,
    val name: String,
    val code: String?,
    val category: String?,
    @SerializedName("category_name") val categoryName: String?,
    val description: String?,
    val location: String?,
    val status: String?,
    @SerializedName("status_display") val statusDisplay: String?,
    val unit: Int?,
    @SerializedName("unit_name") val unitName: String?,
    val parent: Int?,
    val children: List<Equipment>?,
    @SerializedName("spec_values") val specValues: List<EquipmentSpecValue>?,
    @SerializedName("inspection_cycle_months") val inspectionCycleMonths: Int?,
    @SerializedName("full_inspection_period_months") val fullInspectionPeriodMonths: Int?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
