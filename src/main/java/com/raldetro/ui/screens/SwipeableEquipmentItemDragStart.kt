/*
 * Records the item's current horizontal offset as the drag's starting point when a drag begins,
 * ignoring the pointer position passed in.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SwipeableEquipmentItemDragStart(
    private val offsetX: MutableState<Float>,
    private val dragStartOffset: MutableState<Float>,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        dragStartOffset.value = offsetX.value
    }
}
