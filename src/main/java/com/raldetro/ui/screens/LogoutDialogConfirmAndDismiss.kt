package com.raldetro.ui.screens

/** Lambda que executa onConfirm e onDismiss (confirmar logout + fechar diálogo). */
internal class LogoutDialogConfirmAndDismiss(
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Confirm runs first; if onConfirm throws, onDismiss is skipped and the dialog stays open.
        onConfirm()
        onDismiss()
    }
}
