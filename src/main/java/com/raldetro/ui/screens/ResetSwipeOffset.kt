/*
 * Suspend callback that ignores its coroutine scope and snaps the horizontal swipe offset back to
 * 0.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ResetSwipeOffset(private val offsetX: MutableState<Float>) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    override suspend fun invoke(scope: CoroutineScope) {
        offsetX.value = 0f
    }
}
