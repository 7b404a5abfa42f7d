/*
 * Shows a "Fechar" text button whose click sets the shared showDialog state to false, closing
 * whichever dialog reads that state.
 */
package com.raldetro.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Composable do botão que fecha o diálogo de categorias profissionais. */
internal class CloseProfessionalCategoryButton(
    private val showDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember builds the dismiss handler once for this call site, so recompositions pass the
        // same onClick object instead of allocating a new one.
        TextButton(
            onClick = remember { DismissProfessionalCategoryDialogButton(showDialog) },
            content = { Text("Fechar") }
        )
    }
}
