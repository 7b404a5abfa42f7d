package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class SwipeableEquipmentItemClick(
    private val onOptionClick: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The menu is hidden before onOptionClick runs, so the callback sees it closed.
        showMenu.value = false
        onOptionClick()
    }
}
