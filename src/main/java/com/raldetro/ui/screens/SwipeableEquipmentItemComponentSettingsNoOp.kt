/*
 * A no-argument callback whose invoke returns immediately without side effects.
 */
package com.raldetro.ui.screens

internal object SwipeableEquipmentItemComponentSettingsNoOp : Function0<Unit> {
    override fun invoke() {}
}
