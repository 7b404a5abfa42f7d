/*
 * Drag-end callback: resets the accumulated drag amount to 0, then calls onDragEnd.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class DragEndHandler(
    private val onDragEnd: () -> Unit,
    private val totalDragAmount: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        totalDragAmount.value = 0f
        onDragEnd()
    }
}
