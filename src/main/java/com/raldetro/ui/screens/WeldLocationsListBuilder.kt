/*
 * Fills a lazy list from a successful weld-location state, drawing one card per location whose
 * colour shows whether its id is in the shared selection set. Clicks go to a remembered
 * SelectWeldLocationAction built from the current selection flag, and the card body is handed to
 * WeldLocationCardContent along with the navigation controller.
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.raldetro.viewmodel.NDTWeldLocationsState

// LazyColumn content: one selectable card per loaded weld location.
internal class WeldLocationsListBuilder(
    private val state: NDTWeldLocationsState,
    private val selectedWeldLocations: MutableState<Set<Int>>,
    private val navController: NavController
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The cast throws ClassCastException unless the state is Success, so this must only be
        // invoked in that state.
        val weldLocations = (state as NDTWeldLocationsState.Success).weldLocations
        lazyColumn.items(
            count = weldLocations.size,
            key = null,
            contentType = { null }
        ) { index ->
            val weldLocation = weldLocations[index]
            // Selection is tracked by id, so entries sharing an id highlight together.
            val isSelected = selectedWeldLocations.value.contains(weldLocation.id)
            // Keyed on isSelected and the location, so the click handler is rebuilt after each
            // toggle and holds the current selection flag rather than a stale one.
            val onWeldLocationClick = remember(isSelected, weldLocation) {
                SelectWeldLocationAction(
                    isSelected = isSelected,
                    weldLocation = weldLocation,
                    selectedWeldLocations = selectedWeldLocations
                )
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onWeldLocationClick),
                colors = CardDefaults.cardColors(
                    containerColor = if (isSelected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                WeldLocationCardContent(
                    weldLocation = weldLocation,
                    isSelected = isSelected,
                    navController = navController
                )
            }
        }
    }
}
