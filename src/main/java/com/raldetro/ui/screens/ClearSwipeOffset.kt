/*
 * Writes zero into the given float state at once, with no animation.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.clearSwipeOffset(offsetX: MutableState<Float>) {
    offsetX.value = 0f
}
