package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class SwipeDragHandler(
    private val density: Density,
    private val maxOffset: Dp,
    private val offsetX: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Converted on every drag event, so it follows the current density. For example, 80.dp at
        // density 2 is 160px.
        val maxOffsetPx = with(density) { maxOffset.toPx() }
        val currentOffset = offsetX.value
        // Keep the offset between -maxOffset and 0 so the item only slides left
        val newOffset = (currentOffset + dragAmount).coerceIn(-maxOffsetPx, 0f)
        offsetX.value = newOffset
    }
}
