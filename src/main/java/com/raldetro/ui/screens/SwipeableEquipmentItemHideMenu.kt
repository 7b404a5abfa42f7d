package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the menu. Calling it when already closed changes nothing.
 */
internal class SwipeableEquipmentItemHideMenu(
    private val showMenuDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showMenuDelegate.value = false
    }
}
