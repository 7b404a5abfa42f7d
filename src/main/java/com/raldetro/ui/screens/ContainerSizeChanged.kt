/*
 * Builds a size-change callback that stores the reported integer pixel size in shared state as a
 * float Size.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

private fun ContainerSizeChanged(containerSize: MutableState<Size>): (IntSize) -> Unit = { size ->
    containerSize.value = Size(size.width.toFloat(), size.height.toFloat())
}
