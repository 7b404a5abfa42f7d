/*
 * Fills a LazyListScope with one clickable card per loaded component. The card whose id matches
 * the active component is flagged as active. A click opens the edit dialog through
 * EditComponentClick, and EquipmentComponentSettingsCardContent draws the card body. The caller
 * must pass a Success state.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldetro.api.ComponentItem
import com.raldetro.viewmodel.ActiveComponentState
import com.raldetro.viewmodel.ComponentsState
import com.raldetro.viewmodel.EquipmentViewModel

internal class EquipmentComponentSettingsItemsContent(
    private val state: ComponentsState,
    private val activeComponentState: State<ActiveComponentState>,
    private val showEditDialog: MutableState<ComponentItem?>,
    private val equipmentViewModel: EquipmentViewModel,
    private val equipmentId: Int
) : (LazyListScope) -> Unit {
    override fun invoke(lazyList: LazyListScope) {
        // This cast throws ClassCastException for any non-Success state, so this code may run only
        // after loading has succeeded.
        val items = (state as ComponentsState.Success).components
        // With a null key, items are tracked by position, and every item gets the same null
        // content type.
        lazyList.items(
            count = items.size,
            key = null,
            contentType = EquipmentComponentSettingsItemContentType({ null }, items)
        ) { index ->
            val component = items[index]
            // Reading the State inside item content makes each card recompose when the active
            // component changes.
            val activeState = activeComponentState.value
            // A non-Success state, or a Success with a null component, leaves every card inactive;
            // for example, active id 5 marks only the card with id 5.
            val isActive = when (activeState) {
                is ActiveComponentState.Success -> activeState.component?.id == component.id
                else -> false
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = EditComponentClick(component, showEditDialog)
                    ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                EquipmentComponentSettingsCardContent(
                    isActive = isActive,
                    component = component,
                    equipmentViewModel = equipmentViewModel,
                    equipmentId = equipmentId
                )
            }
        }
    }
}
