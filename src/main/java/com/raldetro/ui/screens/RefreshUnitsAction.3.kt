package com.raldetro.ui.screens

import com.raldetro.viewmodel.UnitsViewModel

/**
 * Here Unit means kotlin.Unit, since the model Unit class is not imported.
 */
private class RefreshUnitsAction(
    private val unitsViewModel: UnitsViewModel,
) : () -> Unit {

    override fun invoke() {
        unitsViewModel.getUnits()
    }
}
