/*
 * Renders the equipment specs of a success state as keyed lazy list items, each a swipeable row
 * with navigate, edit and delete callbacks. The class implements the LazyListScope function type,
 * so it can serve as list content. The two dialog states are shared by reference with the caller.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.raldetro.api.EquipmentSpec
import com.raldetro.viewmodel.EquipmentSpecsState

internal class EquipmentSpecsLazyListContent(
    private val state: EquipmentSpecsState,
    private val navController: NavController,
    private val showEditDialog: MutableState<EquipmentSpec?>,
    private val showDeleteDialog: MutableState<EquipmentSpec?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Invoke this only while state is Success, because any other state makes this cast throw.
        val specs = (state as EquipmentSpecsState.Success).specs
        // Keys must be unique; the spec id is.
        lazyColumn.items(
            items = specs,
            key = { spec -> spec.id }
        ) { spec ->
            val navigateAction = navigateToSpecAction(navController, spec)
            // remember(spec) rebuilds these callbacks only when the spec changes, so
            // recompositions reuse the same instances.
            val onEditAction = remember(spec) { editSpecAction(spec, showEditDialog) }
            val onDeleteAction = remember(spec) { deleteSpecAction(spec, showDeleteDialog) }
            
            SwipeableSpecItem(
                spec = spec,
                onClick = navigateAction,
                onEdit = onEditAction,
                onDelete = onDeleteAction
            )
        }
    }
}
