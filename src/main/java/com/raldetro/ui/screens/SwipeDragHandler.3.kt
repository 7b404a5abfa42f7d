package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

class SwipeDragHandler(
    private val density: Density,
    private val maxOffset: Float,
    private val offsetX: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // maxOffset is in dp; at density 2, 80dp gives 160px.
        val maxOffsetPx = with(density) { maxOffset.dp.toPx() }
        val newOffset = offsetX.value + dragAmount
        // Clamped to [-maxOffsetPx, 0], so rows move only left, at most that far.
        offsetX.value = newOffset.coerceIn(-maxOffsetPx, 0f)
    }
}
