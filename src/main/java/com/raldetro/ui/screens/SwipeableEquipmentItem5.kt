package com.raldetro.ui.screens

/**
 * No-op handler. Calling it changes nothing and returns Unit.
 */
internal object SwipeableEquipmentItem5 : Function0<Unit> {
    override fun invoke() {}
}
