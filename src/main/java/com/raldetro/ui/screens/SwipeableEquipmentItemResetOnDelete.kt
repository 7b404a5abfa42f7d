/*
 * Sets offsetX back to zero, then calls onExpandedChange with false to collapse.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal fun SwipeableEquipmentItemResetOnDelete(
    onExpandedChange: (Boolean) -> Unit,
    offsetX: MutableState<Float>,
) {
    offsetX.value = 0f
    onExpandedChange(false)
}
