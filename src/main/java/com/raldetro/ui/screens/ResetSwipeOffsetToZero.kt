/*
 * Sets the shared swipe offset state straight to zero, without animation.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun resetSwipeOffsetToZero(offsetX: MutableState<Float>) {
    // Composables reading this state recompose at the zero offset.
    offsetX.value = 0f
}
