/*
 * Also closes the menu, writing false into the showMenu state it holds.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class SwipeableEquipmentItemHideMenu2(
    private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
    }
}
