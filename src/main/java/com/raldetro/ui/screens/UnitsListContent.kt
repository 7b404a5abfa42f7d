/*
 * Fills a lazy list with one swipeable row per unit from a Success state. Open navigates via
 * unitNavigationAction, while edit and delete only put the row's unit into the shared dialog
 * states for the caller to react to.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.raldetro.models.Unit
import com.raldetro.viewmodel.UnitsState

class UnitsListContent(
    private val state: UnitsState,
    private val navController: NavController,
    private val showEditDialog: MutableState<Unit?>,
    private val showDeleteDialog: MutableState<Unit?>
) : (LazyListScope) -> kotlin.Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            // The cast throws ClassCastException for any other state, so this must only run once
            // loading has succeeded.
            val unitsList = (state as UnitsState.Success).units
            // With no key, rows are tracked by position, and the edit and delete lambdas are
            // remembered per unit.
            items(
                count = unitsList.size,
                key = null,
                contentType = { index: Int -> unitsList[index]; null },
                itemContent = { index: Int ->
                val unit = unitsList[index]
                val onOpen: () -> kotlin.Unit = unitNavigationAction(navController, unit)
                val onEdit: () -> kotlin.Unit = remember(unit) { { showEditDialog.value = unit } }
                val onDelete: () -> kotlin.Unit = remember(unit) { { showDeleteDialog.value = unit } }
                
                SwipeableUnitItem(
                    unit = unit,
                    onOpen = onOpen,
                    onEdit = onEdit,
                    onDelete = onDelete
                )
            })
        }
    }
}
