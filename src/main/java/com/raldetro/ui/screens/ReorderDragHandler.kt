package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private const val SWIPE_TRIGGER_PX = 60f
private const val SWIPE_COOLDOWN_MS = 200L

/**
 * Cumulative drag handler: once the accumulated drag crosses
 * [SWIPE_TRIGGER_PX] (and the move cooldown has elapsed) it emits one
 * move event in the drag direction and resets the accumulated drag.
 */
internal class ReorderDragHandler(
    private val onMoveDown: () -> Unit,
    private val onMoveUp: () -> Unit,
    private val totalDragAmount: MutableState<Float>,
    private val lastMoveTime: MutableState<Long>,
) : (PointerInputChange, Float) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        totalDragAmount.value += dragAmount

        val now = System.currentTimeMillis()
        // Both limits are strict. During the cooldown the drag keeps accumulating, so the move
        // fires on the first call after the cooldown ends.
        if (
            kotlin.math.abs(totalDragAmount.value) > SWIPE_TRIGGER_PX &&
            now - lastMoveTime.value > SWIPE_COOLDOWN_MS
        ) {
            if (totalDragAmount.value > 0) onMoveDown() else onMoveUp()
            // Any leftover drag is dropped, so a 150 px total emits one move, not two.
            totalDragAmount.value = 0f
            lastMoveTime.value = now
        }
    }
}
