/*
 * Packages a weld-location fetch as a no-argument function, so invoking it asks the view model for
 * that equipment's locations.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.NondestructiveTestViewModel

internal class LoadWeldLocationsAction(
    private val ndtViewModel: NondestructiveTestViewModel,
    private val equipmentId: Int,
    private val componentId: Int?
) : () -> Unit {
    override fun invoke() {
        ndtViewModel.getWeldLocations(equipmentId = equipmentId, componentId = componentId)
    }
}
