/*
 * Requests a move of the row at a fixed index one step up.
 */
package com.raldetro.ui.screens

private class MoveUpAction(
    private val index: Int,
    private val onReorder: (Int, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Index 0 has no row above it, so nothing happens; index 3 requests a move from 3 to 2.
        if (index > 0) onReorder(index, index - 1)
    }
}
