/*
 * Composable function object that draws a back-arrow icon button; each tap pops one entry off the
 * wrapped NavController's back stack.
 */
package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@JvmInline
internal value class BackNavigationIcon(
    private val navController: NavController,
) : (@Composable () -> Unit) {
    @Composable
    override operator fun invoke() {
        // The click handler is a PopBackAction over the same controller.
        androidx.compose.material3.IconButton(
            onClick = PopBackAction(navController),
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
        )
    }

}
