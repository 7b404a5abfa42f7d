/*
 * Begins dragging a weld location by recording its id as the dragged one and storing the press
 * position. It zeroes the offset so the end handler adds only this drag's movement.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.raldetro.api.WeldLocationItem

class WeldLocationDragStartHandler(
    private val weldLocation: WeldLocationItem,
    private val draggingWeldLocationId: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val dragStartPosition: MutableState<Offset?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        writeDraggingWeldLocationId(draggingWeldLocationId, weldLocation.id)
        writeDragOffset(dragOffset, Offset.Zero)
        writeDragStartPosition(dragStartPosition, Offset(offset.x, offset.y))
    }
}
