/*
 * Tracks one shared expanded id: expanding item 7 stores 7 and replaces any other id, while
 * collapsing stores null whatever was expanded.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.models.Equipment

internal class EquipmentExpandedChange(
    private val equipment: Equipment,
    private val expandedEquipmentId: MutableState<Int?>,
) : (Boolean) -> Unit {
    override fun invoke(isExpanded: Boolean) {
        expandedEquipmentId.value = if (isExpanded) equipment.id else null
    }
}
