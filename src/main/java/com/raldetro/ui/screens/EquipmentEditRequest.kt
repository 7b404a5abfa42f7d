/*
 * Invoking this callback puts its equipment into the shared edit-dialog state, overwriting any
 * previously selected item.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.models.Equipment

internal class EquipmentEditRequest(
    private val equipment: Equipment,
    private val showEditDialog: MutableState<Equipment?>,
) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = equipment
    }
}
