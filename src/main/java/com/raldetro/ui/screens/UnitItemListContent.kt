/*
 * Fills a lazy list with one UnitItem row per unit, sending edits through shared selection and
 * dialog state and deletes to the view model.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raldetro.models.Unit
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel

private class UnitItemListContent(
    private val state: UnitsState,
    private val selectedUnit: MutableState<Unit?>,
    private val showEditDialog: MutableState<Boolean>,
    private val unitsViewModel: UnitsViewModel,
) : (LazyListScope) -> kotlin.Unit {

    override fun invoke(scope: LazyListScope) {
        // Assumes a Success state; any other state makes this cast throw, so callers must check
        // first.
        val units = (state as UnitsState.Success).units
        scope.items(units) { unit ->
            // Opens the edit dialog for this unit
            val onEdit = remember(unit) {
                {
                    // Stores the unit before raising the flag, so the dialog opens with this unit
                    // selected.
                    selectedUnit.value = unit
                    showEditDialog.value = true
                }
            }
            UnitItem(
                unit = unit,
                onEdit = onEdit,
                onDelete = { unitsViewModel.deleteUnit(unit.id) },
            )
        }
    }
}
