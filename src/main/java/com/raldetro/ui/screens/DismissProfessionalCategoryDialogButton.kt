package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/** Lambda para o botão de fechar: show = false. */
internal class DismissProfessionalCategoryDialogButton(
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Same effect as DismissProfessionalCategoryDialog, used as the close button's click handler.
     */
    override fun invoke() {
        showDialog.value = false
    }
}
