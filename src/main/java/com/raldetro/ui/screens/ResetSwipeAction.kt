package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Offsets are negative leftward. With a distance of 200, -80 snaps to 0 and -150 snaps to -200.
 */
internal class ResetSwipeAction(
    private val maxSwipeDistance: Float,
    private val offsetX: MutableState<Float>,
) : (() -> Unit) {
    override operator fun invoke() {
        // Snap closed unless the card was dragged past half of the swipe distance.
        if (offsetX.value > -maxSwipeDistance / 2) {
            offsetX.value = 0f
        } else {
            offsetX.value = -maxSwipeDistance
        }
    }

}
