/*
 * Shows a back-arrow icon button. Clicking it pops the given NavController's back stack through
 * PopBackStackAction.
 */
package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * 返回图标按钮: 点击时调用 navController.popBackStack() 返回上一页
 */
internal class BackIconButton(private val navController: NavController) {
    @Composable
    fun Content() {
        // A new PopBackStackAction is made each time Content runs, always wrapping this class's
        // navController.
        IconButton(onClick = PopBackStackAction(navController)) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回"
            )
        }
    }
}
