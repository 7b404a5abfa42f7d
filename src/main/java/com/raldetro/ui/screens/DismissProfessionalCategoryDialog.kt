package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/** Lambda para fechar diálogo de categorias profissionais: show = false. */
internal class DismissProfessionalCategoryDialog(
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the dialog; the selected category ids are left as they are.
     */
    override fun invoke() {
        showDialog.value = false
    }
}
