/*
 * Sets shared Boolean state to true when invoked; this action never clears it.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

private class ShowUnitSelectorAction(private val showUnitSelector: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        this.showUnitSelector.value = true
    }
}
