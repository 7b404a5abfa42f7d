/*
 * Gson model of one supervision plan. It maps snake_case JSON keys to camelCase properties and can
 * nest the plan's item details.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * itemCount is a separate field from items, so a plan can report its size even when the item list
 * is absent.
 */
data class SupervisionPlanItem(
    val id: Int,
    val unit: Int?,
    @SerializedName("unit_name") val unitName: String?,
    @SerializedName("plan_type") val planType: String,
    @SerializedName("plan_type_display") val planTypeDisplay: String?,
    val title: String,
    val description: String?,
    val status: String,
    @SerializedName("status_display") val statusDisplay: String?,
    @SerializedName("item_count") val itemCount: Int?,
    val items: List<SupervisionPlanItemDetail>? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
