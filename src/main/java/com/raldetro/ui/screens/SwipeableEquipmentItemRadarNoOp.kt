/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.raldetro.ui.screens

internal object SwipeableEquipmentItemRadarNoOp : Function0<Unit> {
    override fun invoke() {}
}
