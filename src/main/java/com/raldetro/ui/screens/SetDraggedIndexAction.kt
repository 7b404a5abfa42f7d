/*
 * Binds a fixed index to the dragged-index callback and reports it when invoked.
 */
package com.raldetro.ui.screens

private class SetDraggedIndexAction(
    private val onDraggedIndexChange: (Int?) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onDraggedIndexChange(index)
    }
}
