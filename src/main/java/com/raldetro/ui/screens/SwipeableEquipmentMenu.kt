/*
 * Builds the four entries of an equipment dropdown menu inside a column scope. Each entry first
 * sets showMenu to false, and every entry except the first then runs its matching callback.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SwipeableEquipmentMenu(
    on2DClick: () -> Unit,
    on3DClick: () -> Unit,
    onSettingsClick: () -> Unit,
    showMenu: MutableState<Boolean>,
) {
    // This entry only closes the menu and calls no callback.
    DropdownMenuItem(
        text = { Text("取消") },
        onClick = { showMenu.value = false },
        leadingIcon = {},
    )
    // The menu state is cleared before the 2D callback runs, and the next two entries follow the
    // same order.
    DropdownMenuItem(
        text = { Text("2D照片") },
        onClick = {
            showMenu.value = false
            on2DClick()
        },
        leadingIcon = {},
    )
    DropdownMenuItem(
        text = { Text("3D模型") },
        onClick = {
            showMenu.value = false
            on3DClick()
        },
        leadingIcon = {},
    )
    DropdownMenuItem(
        text = { Text("部件设置") },
        onClick = {
            showMenu.value = false
            onSettingsClick()
        },
        leadingIcon = {},
    )
}
