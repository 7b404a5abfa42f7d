/*
 * Fills a lazy list with one clickable Card per unit of a successful units state; clicks and card
 * colors both go through the shared selectedUnitId state.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.raldetro.viewmodel.UnitsState

internal class UnitListContent(
    private val currentUnitsState: UnitsState,
    private val selectedUnitId: MutableState<Int?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Precondition: the state must be UnitsState.Success, since any other variant throws
        // ClassCastException here.
        val units = (currentUnitsState as UnitsState.Success).units
        // With a null key, rows are identified by position; remember is keyed on unit, so a row
        // that shows another unit gets a new click action.
        lazyColumn.items(units.size, key = null, contentType = { null }, itemContent = { index: Int ->
            val unit = units[index]
            val modifier = Modifier.fillMaxWidth()
            val onUnitClick = remember(unit, { UnitClickAction(unit, selectedUnitId) })
            val cardModifier = modifier.clickable(onClick = onUnitClick)
            val selectedId = selectedUnitId.value
            // The selected unit's card is highlighted with the primary container color
            val color = if (selectedId == null || selectedId != unit.id) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer
            Card(modifier = cardModifier, colors = CardDefaults.cardColors(containerColor = color), content = { UnitCardContent(unit, selectedUnitId) })
        })
    }
}
