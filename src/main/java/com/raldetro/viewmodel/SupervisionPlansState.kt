/*
 * States a plan-list request passes through; Success carries the returned plans, and Error carries
 * a displayable message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.SupervisionPlanItem

sealed class SupervisionPlansState {
    object Idle : SupervisionPlansState()
    object Loading : SupervisionPlansState()
    data class Success(val plans: List<SupervisionPlanItem>) : SupervisionPlansState()
    data class Error(val message: String) : SupervisionPlansState()
}
