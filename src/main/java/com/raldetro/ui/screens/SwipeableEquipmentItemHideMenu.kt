/*
 * Closes the menu by setting the showMenu state it holds to false.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class SwipeableEquipmentItemHideMenu(
    private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
    }
}
