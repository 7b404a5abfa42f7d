/*
 * Invoking this callback stores its equipment in the shared delete-dialog state, replacing
 * whatever item it held before.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.models.Equipment

internal class EquipmentDeleteRequest(
    private val equipment: Equipment,
    private val showDeleteDialog: MutableState<Equipment?>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = equipment
    }
}
