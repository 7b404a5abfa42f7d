/*
 * Picks the add-mode icon: while adding it shows a close icon described as cancelling the add,
 * otherwise an add icon described as adding a mark.
 */
package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AddModeIcon(isAddingMode: MutableState<Boolean>) {
    Icon(
        if (isAddingMode.value) Icons.Default.Close else Icons.Default.Add,
        if (isAddingMode.value) "取消添加" else "添加标记"
    )
}
