/*
 * Aborts a weld location drag by clearing the dragged id and the start position and zeroing the
 * offset. It is the same reset the end handler does, but no coordinates are saved.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DragCancelHandler(
    private val draggingWeldLocationId: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val dragStartPosition: MutableState<Offset?>
) : () -> Unit {
    override fun invoke() {
        writeDraggingWeldLocationId(draggingWeldLocationId, null)
        writeDragOffset(dragOffset, Offset.Zero)
        writeDragStartPosition(dragStartPosition, null)
    }
}
