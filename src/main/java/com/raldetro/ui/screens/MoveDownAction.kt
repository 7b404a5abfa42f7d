/*
 * Requests a move of the row at a fixed index one step down, through the reorder callback.
 */
package com.raldetro.ui.screens

import com.raldetro.api.EquipmentCategory

private class MoveDownAction(
    private val index: Int,
    private val categories: List<EquipmentCategory>,
    private val onReorder: (Int, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // On the last row the call does nothing; for example, index 2 of 4 items requests a move
        // from 2 to 3.
        if (index < categories.size - 1) onReorder(index, index + 1)
    }
}
