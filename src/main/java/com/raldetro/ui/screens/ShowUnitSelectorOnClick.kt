/*
 * Click handler that sets the shared flag to show the unit selector.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowUnitSelectorOnClick(
    private val showUnitSelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showUnitSelector.value = true }
}
