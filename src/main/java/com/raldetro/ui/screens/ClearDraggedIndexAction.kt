/*
 * Passes null to the dragged-index callback, clearing any current index.
 */
package com.raldetro.ui.screens

private class ClearDraggedIndexAction(
    private val onDraggedIndexChange: (Int?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onDraggedIndexChange(null)
    }
}
