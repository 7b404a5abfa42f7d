/*
 * Click handler that just forwards to the supplied custom-plan callback.
 */
package com.raldetro.ui.screens

internal class CustomPlanOnClick(
    private val onCustomPlan: () -> Unit,
) : () -> Unit {
    override fun invoke() { onCustomPlan() }
}
