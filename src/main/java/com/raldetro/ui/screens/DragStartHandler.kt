/*
 * Drag-start callback: ignores the touch offset, zeroes the accumulated drag amount, then calls
 * onDragStart.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val onDragStart: () -> Unit,
    private val totalDragAmount: MutableState<Float>
) : (Offset) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(offset: Offset) {
        totalDragAmount.value = 0f
        onDragStart()
    }
}
