package com.raldetro.ui.screens

import com.raldetro.viewmodel.UnitsViewModel

/**
 * Click handler that reloads the unit list through the view model.
 */
private class RefreshUnitsAction(private val unitsViewModel: UnitsViewModel) : Function0<Unit> {
    override fun invoke() {
        this.unitsViewModel.getUnits()
    }
}
