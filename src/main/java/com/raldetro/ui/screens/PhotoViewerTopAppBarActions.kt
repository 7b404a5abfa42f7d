/*
 * Adds a component picker to the photo viewer's top bar. A button labelled with the current
 * selection opens a dropdown listing every loaded component. Picking one writes its id into the
 * caller's selection state and closes the menu. The selection lives in caller-owned state, while
 * the menu's open flag is local remembered state. A null or unknown id falls back to a label
 * showing 0 out of the component count.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow

import com.raldetro.viewmodel.ComponentsState

/**
 * Photo viewer top bar actions: component menu button and dropdown.
 * Only shown when componentsState is Success and components.isNotEmpty().
 */
@Composable
internal fun RowScope.PhotoViewerTopBarActions(
    componentsState: State<ComponentsState>,
    selectedComponentId: MutableState<Int?>
) {
    // Reading the value once into a local lets the smart cast to Success hold for the whole block,
    // which a repeated read of the State property would not allow.
    val compState = componentsState.value
    if (compState is ComponentsState.Success && compState.components.isNotEmpty()) {
        // The open flag is remembered inside the branch, so it is dropped and comes back closed if
        // the list empties or the state leaves Success and later returns.
        var showComponentMenu by remember { mutableStateOf(false) }
        Box {
            IconButton(onClick = { showComponentMenu = true }) {
                val selectedLabel = if (selectedComponentId.value == null) {
                    "ĶŠģĶŻģõ╗Č 0 / ${compState.components.size}"
                } else {
                    // An id missing from the current list, for example 7 when the components hold
                    // ids 1 to 3, gives null here and falls back to the same zero-count label.
                    val selectedComponent = compState.components.find { it.id == selectedComponentId.value }
                    if (selectedComponent != null) {
                        "${selectedComponent.code} / ${selectedComponent.name}"
                    } else {
                        "ĶŠģĶŻģõ╗Č 0 / ${compState.components.size}"
                    }
                }
                Text(
                    text = selectedLabel,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            DropdownMenu(
                expanded = showComponentMenu,
                onDismissRequest = { showComponentMenu = false }
            ) {
                compState.components.forEach { component ->
                    DropdownMenuItem(
                        text = {
                            Text("${component.code} / ${component.name}")
                        },
                        onClick = {
                            selectedComponentId.value = component.id
                            showComponentMenu = false
                        },
                        leadingIcon = {
                            if (selectedComponentId.value == component.id) {
                                // The check mark appears only beside the item whose id equals the
                                // selection, and every other item gets an empty leading slot.
                                Icon(Icons.Default.Check, contentDescription = null)
                            }
                        }
                    )
                }
            }
        }
    }
}
