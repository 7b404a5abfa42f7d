/*
 * Moves the item by each horizontal drag delta, keeping the offset between the full left reveal
 * and the right-swipe threshold in pixels.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class SwipeableEquipmentItemDragUpdate(
    private val density: Density,
    private val maxOffsetLeftPx: Float,
    private val rightSwipeThreshold: Dp,
    private val offsetX: MutableState<Float>,
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        val rightSwipeThresholdPx: Float = with(density) { rightSwipeThreshold.toPx() }
        // Example: with a threshold of 160px and maxOffsetLeftPx 200, 150 plus 30 clamps to 160,
        // and -190 minus 20 clamps to -200.
        offsetX.value =
            (offsetX.value + dragAmount).coerceIn(
                minimumValue = -maxOffsetLeftPx,
                maximumValue = rightSwipeThresholdPx,
            )
    }
}
