/*
 * Click handler that creates a draft cycle plan with no items from the current form state, passing
 * the title, unit and description it reads from the MutableState holders.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.viewmodel.SupervisionPlanViewModel

internal class CreateCyclePlanOnClick(
    private val viewModel: SupervisionPlanViewModel,
    private val planTitle: MutableState<String>,
    private val selectedUnitId: MutableState<Int?>,
    private val planDescription: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank title or an unset unit makes the click do nothing, and a blank description is
        // sent as null.
        if (planTitle.value.isNotBlank() && selectedUnitId.value != null) {
            viewModel.createPlan(
                title = planTitle.value,
                description = planDescription.value.ifBlank { null },
                planType = "cycle",
                unitId = selectedUnitId.value,
                status = "draft",
                items = emptyList()
            )
        }
    }
}
