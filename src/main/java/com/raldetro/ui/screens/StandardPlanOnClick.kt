/*
 * Click handler that just forwards to the supplied standard-plan callback.
 */
package com.raldetro.ui.screens

internal class StandardPlanOnClick(
    private val onStandardPlan: () -> Unit,
) : () -> Unit {
    override fun invoke() { onStandardPlan() }
}
