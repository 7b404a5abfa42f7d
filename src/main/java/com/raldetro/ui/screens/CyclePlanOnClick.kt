/*
 * Click handler that just forwards to the supplied cycle-plan callback.
 */
package com.raldetro.ui.screens

internal class CyclePlanOnClick(
    private val onCyclePlan: () -> Unit,
) : () -> Unit {
    override fun invoke() { onCyclePlan() }
}
