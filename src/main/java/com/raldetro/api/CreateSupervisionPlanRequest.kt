/*
 * Request body for creating a supervision plan, built for Gson serialization.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Only title is required; otherwise the plan is sent as a custom draft with no unit or items.
 */
data class CreateSupervisionPlanRequest(
    val title: String,
    val description: String? = null,
    @SerializedName("plan_type")
    val planType: String = "custom",
    val unit: Int? = null,
    val status: String = "draft",
    val items: List<SupervisionPlanItemRequest>? = null
)
