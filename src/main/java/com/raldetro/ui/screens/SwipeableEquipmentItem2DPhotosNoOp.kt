/*
 * Supplies a no-argument callback whose invocation does nothing at all.
 */
package com.raldetro.ui.screens

internal object SwipeableEquipmentItem2DPhotosNoOp : Function0<Unit> {
    override fun invoke() {}
}
