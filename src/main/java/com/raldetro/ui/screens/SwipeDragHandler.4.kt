package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class SwipeDragHandler(
    private val density: Density,
    private val maxOffset: Dp,
    private val offsetX: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        val maxOffsetPx = with(density) { maxOffset.toPx() }
        // Only allow swiping left, up to the width of the action area
        val newOffset = (offsetX.value + dragAmount).coerceIn(-maxOffsetPx, 0f)
        offsetX.value = newOffset
    }
}
