/*
 * Adapts the view model's getUnits call into a plain () -> Unit callback.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.UnitsViewModel

class RefreshUnitsAction(
    private val unitsViewModel: UnitsViewModel
) : () -> Unit {
    override fun invoke() {
        unitsViewModel.getUnits()
    }
}
