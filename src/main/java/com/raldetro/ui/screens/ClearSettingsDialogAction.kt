/*
 * Resets the shared settings-dialog state to null, so no equipment is selected for settings.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.models.Equipment

internal class ClearSettingsDialogAction(
    private val showSettingsDialog: MutableState<Equipment?>
) : () -> Unit {
    override fun invoke() {
        showSettingsDialog.value = null
    }
}
