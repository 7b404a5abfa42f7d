/*
 * Snaps the given swipe offset state back to zero at once.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun resetSwipeOffset(offsetX: MutableState<Float>) {
    offsetX.value = 0f
}
