/*
 * Zeroes the shared horizontal offset, moving swiped content back to start.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun swipeResetCoroutine3(offsetX: MutableState<Float>) {
    offsetX.value = 0f
}
