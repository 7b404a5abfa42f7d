package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Modèles de requête pour les mises à jour
 */
data class UpdateEquipmentRequest(
    val name: String? = null,
    val code: String? = null,
    val category: String? = null,
    val description: String? = null,
    val location: String? = null,
    val status: String? = null,
    val unit: Int? = null,
    @SerializedName("inspection_cycle_months")
    val inspectionCycleMonths: Int? = null,
    @SerializedName("full_inspection_period_months")
    val fullInspectionPeriodMonths: Int? = null
)
