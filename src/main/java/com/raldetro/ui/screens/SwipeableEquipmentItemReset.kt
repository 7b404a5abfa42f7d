/*
 * Moves the item back to offset zero, then reports it collapsed.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal fun SwipeableEquipmentItemReset(
    onExpandedChange: (Boolean) -> Unit,
    offsetX: MutableState<Float>,
) {
    offsetX.value = 0f
    onExpandedChange(false)
}
