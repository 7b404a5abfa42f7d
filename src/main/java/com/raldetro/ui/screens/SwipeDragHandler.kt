/*
 * Horizontal drag callback that adds each drag delta to offsetX, so the row slides only left, at
 * most maxOffset.
 */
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
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        with(density) {
            val newOffset = offsetX.value + dragAmount
            // For example, maxOffset 80dp at density 2 allows -160..0px, so -150 plus -20 clamps
            // to -160.
            offsetX.value = newOffset.coerceIn(-maxOffset.toPx(), 0f)
        }
    }
}
