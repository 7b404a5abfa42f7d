package com.raldetro.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Lambda que abre o seletor de imagem do sistema. */
internal class OpenImagePicker(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        imagePickerLauncher.launch("image/*")
    }
}
