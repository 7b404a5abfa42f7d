/*
 * Opens the menu by writing true into the showMenu state it holds.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class SwipeableEquipmentItemShowMenu(
    private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = true
    }
}
