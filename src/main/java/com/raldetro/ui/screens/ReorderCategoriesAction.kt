/*
 * Moves one category to a new position in the held list, then sends every category's new position
 * to the view model.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.EquipmentCategory
import com.raldetro.viewmodel.EquipmentViewModel

internal class ReorderCategoriesAction(
    private val viewModel: EquipmentViewModel,
    private val categories: MutableState<List<EquipmentCategory>>
) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) {
        // The item is removed and reinserted in a copy, and the copy is then assigned, so the
        // state receives a new list; moving from 0 to 2 turns [A,B,C] into [B,C,A].
        val newList = categories.value.toMutableList()
        val item = newList.removeAt(fromIndex)
        newList.add(toIndex, item)
        categories.value = newList
        
        // Pass the new 1-based order of each category id to the view model
        val orderMap = newList.mapIndexed { index, cat -> cat.id to (index + 1) }.toMap()
        viewModel.updateCategoryOrder(orderMap)
    }
}
