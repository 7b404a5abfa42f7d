/*
 * Wraps a weld location as a no-argument callback that stores it in the shared editing state when
 * invoked.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

import com.raldetro.api.WeldLocationItem

private class EditWeldLocationAction(
    private val weldLocation: WeldLocationItem,
    private val editingWeldLocation: MutableState<WeldLocationItem?>,
) : () -> Unit {
    override fun invoke() {
        editingWeldLocation.value = weldLocation
    }
}
