/*
 * Writes the given index, or null, into the held state on each call.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class DraggedIndexSetter(private val draggedIndex: MutableState<Int?>) : (Int?) -> Unit {
    override fun invoke(index: Int?) {
        draggedIndex.value = index
    }
}
