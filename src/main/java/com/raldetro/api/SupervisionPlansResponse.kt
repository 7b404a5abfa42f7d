/*
 * Gson envelope for plan lists, holding a success flag, an optional message and the plans.
 */
package com.raldetro.api

data class SupervisionPlansResponse(
    val success: Boolean,
    val message: String? = null,
    val plans: List<SupervisionPlanItem>? = null
)
