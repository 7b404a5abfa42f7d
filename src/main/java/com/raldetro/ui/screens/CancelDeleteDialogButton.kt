/*
 * Renders a text button that hides the delete-confirmation dialog by setting the caller's shared
 * flag to false.
 */
package com.raldetro.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun CancelDeleteDialogButton(
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    // The click lambda is remembered once, so it keeps the first MutableState passed in.
    TextButton(
        onClick = remember {
            { showDeleteConfirmDialog.value = false }
        },
        content = { Text("取消") }
    )
}
