/*
 * Settles the item when a horizontal drag ends by choosing one outcome from the pixel offset: run
 * the right-swipe callback, snap to the full left reveal, or return to zero. Every branch writes
 * offsetX and reports the expanded flag.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class SwipeableEquipmentItemDragEnd(
    private val density: Density,
    private val onRightSwipe: () -> Unit,
    private val onExpandedChange: (Boolean) -> Unit,
    private val maxOffsetLeftPx: Float,
    private val rightSwipeThreshold: Dp,
    private val offsetX: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        // Converting the Dp threshold to pixels makes it comparable with offsetX.
        val rightSwipeThresholdPx: Float = with(density) { rightSwipeThreshold.toPx() }
        when {
            offsetX.value > rightSwipeThresholdPx -> {
                onRightSwipe()
                offsetX.value = 0f
                onExpandedChange(false)
            }

            // Snap open once dragged past half of the left reveal width
            offsetX.value < -maxOffsetLeftPx * 0.5f -> {
                // Example: with maxOffsetLeftPx 200, an offset of -120 is past -100, so it snaps
                // to -200.
                offsetX.value = -maxOffsetLeftPx
                onExpandedChange(true)
            }

            else -> {
                offsetX.value = 0f
                onExpandedChange(false)
            }
        }
    }
}
