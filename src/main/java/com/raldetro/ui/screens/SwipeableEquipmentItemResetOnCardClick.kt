/*
 * Resets offset to zero and reports the item as no longer expanded.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal fun SwipeableEquipmentItemResetOnCardClick(
    onExpandedChange: (Boolean) -> Unit,
    offsetX: MutableState<Float>,
) {
    offsetX.value = 0f
    onExpandedChange(false)
}
