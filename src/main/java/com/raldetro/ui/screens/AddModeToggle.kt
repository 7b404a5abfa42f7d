/*
 * Renders a button that flips a shared add-mode flag on each click, showing a close icon while
 * adding and an add icon otherwise.
 */
package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AddModeToggle(isAddingMode: MutableState<Boolean>) {
    // Writing to the MutableState triggers recomposition, so the icon below swaps after every tap.
    IconButton(
        onClick = { isAddingMode.value = !isAddingMode.value }
    ) {
        Icon(
            if (isAddingMode.value) Icons.Default.Close else Icons.Default.Add,
            if (isAddingMode.value) "取消添加" else "添加标记"
        )
    }
}
