/*
 * Callable object that closes the professional category dialog by clearing its shared visibility
 * flag.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class HideProfessionalCategoryDialog(
    private val showProfessionalCategoryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showProfessionalCategoryDialog.value = false }
}
