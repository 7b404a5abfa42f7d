/*
 * Clears the horizontal offset and signals collapse through onExpandedChange with false.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal fun SwipeableEquipmentItemResetOnEdit(
    onExpandedChange: (Boolean) -> Unit,
    offsetX: MutableState<Float>,
) {
    offsetX.value = 0f
    onExpandedChange(false)
}
