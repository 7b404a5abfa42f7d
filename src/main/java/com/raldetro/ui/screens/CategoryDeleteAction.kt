/*
 * Stores the given category into the shared nullable state on each call, replacing whatever value
 * it held.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.EquipmentCategory

internal class CategoryDeleteAction(
    private val showDeleteDialog: MutableState<EquipmentCategory?>
) : (EquipmentCategory) -> Unit {
    override fun invoke(category: EquipmentCategory) {
        showDeleteDialog.value = category
    }
}
