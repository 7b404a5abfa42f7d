/*
 * Reply to a plan-creation call with a success flag, optional message and the created plan.
 */
package com.raldetro.api

data class CreateSupervisionPlanResponse(
    val success: Boolean,
    val message: String? = null,
    val plan: SupervisionPlanItem? = null
)
