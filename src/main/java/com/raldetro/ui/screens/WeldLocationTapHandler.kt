/*
 * A double-tap callback that ignores the tap position and makes its fixed weld location the one
 * being edited.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.raldetro.api.WeldLocationItem

class WeldLocationTapHandler(
    private val weldLocation: WeldLocationItem,
    private val editingWeldLocation: MutableState<WeldLocationItem?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        writeEditingWeldLocation(editingWeldLocation, weldLocation)
    }
}
