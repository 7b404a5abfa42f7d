/*
 * Pairs a title and vector icon with the action run when clicked.
 */
package com.raldetro.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class GridItem(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
