/*
 * Supplies another no-argument callback that performs no action when invoked.
 */
package com.raldetro.ui.screens

internal object SwipeableEquipmentItem3DViewerNoOp : Function0<Unit> {
    override fun invoke() {}
}
