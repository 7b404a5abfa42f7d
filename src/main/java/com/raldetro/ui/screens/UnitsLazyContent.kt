/*
 * Fills a lazy column with one clickable card per unit, as a function object invoked with the
 * LazyListScope. The selected-unit and picker-visibility states are shared with each card's click
 * handler, and the selected unit also decides each card's color.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.raldetro.models.Unit
import com.raldetro.viewmodel.NondestructiveTestViewModel
import com.raldetro.viewmodel.UnitsState

internal class UnitsLazyContent(
    private val state: UnitsState,
    private val ndtViewModel: NondestructiveTestViewModel,
    private val selectedUnitState: MutableState<Unit?>,
    private val showUnitPickerState: MutableState<Boolean>,
) : (LazyListScope) -> kotlin.Unit {
    override operator fun invoke(lazyColumn: LazyListScope) {
        // The state must be UnitsState.Success; any other subtype makes this cast throw
        // ClassCastException.
        val units = (state as UnitsState.Success).units
        lazyColumn.items(
            count = units.size,
        ) { index ->
            val unit = units[index]
            // Each card's click handler gets the same view model and both shared states that this
            // class holds.
            val cardModifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = UnitSelectClick(unit, ndtViewModel, selectedUnitState, showUnitPickerState),
                    )
            // Matching is by id, so a selected unit that is a different instance still highlights;
            // with no selection, every card uses the surface color.
            val containerColor =
                if (selectedUnitState.value?.id == unit.id) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surface
                }
            Card(
                modifier = cardModifier,
                colors =
                    CardDefaults.cardColors(
                        containerColor = containerColor,
                    ),
                content = UnitCardContent(unit, selectedUnitState),
            )
        }
    }
}
