/*
 * Four states for creating a supervision plan; Success carries the plan item and Error a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.SupervisionPlanItem

sealed class CreatePlanState {
    object Idle : CreatePlanState()
    object Loading : CreatePlanState()
    data class Success(val plan: SupervisionPlanItem) : CreatePlanState()
    data class Error(val message: String) : CreatePlanState()
}
